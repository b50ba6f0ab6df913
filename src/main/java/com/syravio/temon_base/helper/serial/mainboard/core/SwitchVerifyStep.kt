/*
 * One ordered verification frame, timing out after 3000 ms by default.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class SwitchVerifyStep(
    val index: Int,
    val frame: String,
    val timeoutMs: Long = 3000,
    val portRole: PortRole = PortRole.MAIN
)

/*
 * Immutable port and baud rate pair with a source label; no defaults.
 */
package com.syravio.temon_base.helper.serial

data class MainBoardSwitchCandidate(
    val port: String,
    val baudRate: Int,
    val source: String
)

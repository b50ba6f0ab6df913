/*
 * Bundles a hex string with a port role, MAIN by default, and a delay that defaults to zero
 * milliseconds.
 */
package com.syravio.temon_mainboard.core

data class FrameToSend(
    val hex: String,
    val portRole: PortRole = PortRole.MAIN,
    val delayAfterMs: Long = 0L,
)

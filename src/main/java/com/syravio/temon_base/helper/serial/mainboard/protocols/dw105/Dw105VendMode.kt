/*
 * Immutable value holding a DW105 run-mode byte, eye byte and timeout in milliseconds.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dw105

internal data class Dw105VendMode(
    val runModeByte: Int,
    val eyeByte: Int,
    val timeoutMs: Int,
)

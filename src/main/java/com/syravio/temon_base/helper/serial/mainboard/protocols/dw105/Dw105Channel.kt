/*
 * Holds a slot split into subsidiary number and its one-based local channel.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dw105

internal data class Dw105Channel(
    val subsidiary: Int,
    val localChannel: Int
)

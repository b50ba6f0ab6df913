/*
 * Immutable pair of subsidiary and local channel numbers that addresses one DW-105 slot.
 */
package com.syravio.temon_mainboard.boards.dw105.protocol

/**
 * parseChannel yields subsidiary 1-3 and a 1-based localChannel, e.g. slot 101 at capacity 100
 * gives (2, 1).
 */
internal data class Dw105Channel(
    val subsidiary: Int,
    val localChannel: Int,
)

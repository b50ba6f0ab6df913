/*
 * Holds the five bytes of one response frame as integer values.
 */
package com.syravio.temon_mainboard.boards.tcn_green_spring.protocol

data class TcnGreenSpringFrame(
    val address: Int,
    val state: Int,
    val error: Int,
    val detail: Int,
    val checksum: Int
)

/*
 * Holds one channel identifier and its integer value, defaulting to empty and zero.
 */
package com.syravio.temon_mainboard.boards.aucma

data class ChannelValue(
    val channel: String = "",
    val value: Int = 0,
)

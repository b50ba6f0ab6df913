package com.syravio.temon_mainboard.core

/** Stock quantity for a channel. */
data class ChannelInventory(
    val channel: String,
    val quantity: Int
)

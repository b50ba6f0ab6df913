/*
 * Pairs a channel string with an integer quantity for that channel.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class ChannelInventory(
    val channel: String,
    val quantity: Int,
)

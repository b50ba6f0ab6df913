/*
 * Pairs a channel identifier string with a price held in integer cents.
 */
package com.syravio.temon_mainboard.core

data class ChannelPrice(val channel: String, val priceCents: Int)

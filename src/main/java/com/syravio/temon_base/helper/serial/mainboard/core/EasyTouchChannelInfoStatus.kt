/*
 * Holds a target box's local channel, its ready flag, two box lists and a nullable inventory.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class EasyTouchChannelInfoStatus(
    val targetBox: Int,
    val localChannel: Int,
    val ready: Boolean,
    val observedBoxes: List<Int>,
    val channelInfoBoxes: List<Int>,
    val inventory: Int?,
)

/*
 * Holds one vend outcome: its state, the raw channel and light codes, and an optional channel
 * number.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class MainBoardVendResult(
    val state: MainBoardVendState,
    val channelResult: Int,
    val lightResult: Int,
    val channelNo: Int? = null,
) {
    val isSuccess: Boolean
        get() = state == MainBoardVendState.SUCCESS

    val isFailure: Boolean
        get() = state == MainBoardVendState.FAILED

    /**
     * A result with no channelNo matches every channel.
     */
    fun matchesChannel(currentChannel: Int): Boolean {
        return channelNo == null || channelNo == currentChannel
    }
}

/*
 * Holds a normalized vend outcome with its channel, raw protocol code and failure.
 */
package com.syravio.temon_mainboard.core

import com.syravio.temon_base.model.vend.VendFailure

data class MainBoardVendResult(
    val state: MainBoardVendState,
    val channelNo: Int? = null,
    val protocolCode: Int? = null,
    val failure: VendFailure? = null
) {
    val isSuccess: Boolean get() = state == MainBoardVendState.SUCCESS
    val isFailure: Boolean get() = state == MainBoardVendState.FAILED

    /**
     * A result without a channel number matches any channel.
     */
    fun matchesChannel(currentChannel: Int): Boolean =
        channelNo == null || channelNo == currentChannel
}

/*
 * Turns a parsed status from the huie board into a vend result, choosing by protocolStateCode. For
 * the two listed states the work goes to MainBoardVendResultNormalizer with this board's profile
 * id and codebook. The context argument is never read.
 */
package com.syravio.temon_mainboard.boards.huie

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * Only protocol states 80 and 96 are normalized through the codebook;
 * any other state is reported as UNKNOWN.
 */
class HuiEVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult =
        when (status.protocolStateCode) {
            // A status with state 96 reaches the normalizer, while one with 81 comes back UNKNOWN,
            // carrying only its original channelNo and protocolCode.
            80,
            96,
            -> MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
            else -> MainBoardVendResult(
                state = MainBoardVendState.UNKNOWN,
                channelNo = status.channelNo,
                protocolCode = status.protocolCode,
            )
        }
}

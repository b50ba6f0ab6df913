/*
 * Turns a parsed status frame into a vend result for this board. A nonzero state code means the
 * vend is still in progress. State 0 means the board has finished, and the detection flag then
 * decides between success and the failure path. Failures go first through the shared normalizer
 * with this board's codebook. Only an UNKNOWN outcome that still carries a board code is turned
 * into a board-reported failure.
 */
package com.syravio.temon_mainboard.boards.ys_tcn_190828

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class YsTcn190828VendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook
) : VendResultStrategy {
    /**
     * Copies the channel and board code from the frame, so every outcome keeps them.
     */
    private fun result(status: ComDataBean.DataStatus, state: MainBoardVendState): MainBoardVendResult =
        MainBoardVendResult(
            state = state,
            channelNo = status.channelNo,
            protocolCode = status.protocolCode
        )

    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        val state = when (status.protocolStateCode) {
            STATE_COMPLETE -> when (status.protocolDetectionCode) {
                SUCCESS_FLAG -> MainBoardVendState.SUCCESS
                else -> {
                    val generic = MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
                    // Example: state 0, detection 0 and code 7, with the normalizer giving
                    // UNKNOWN, yields FAILED with BOARD_REPORTED_FAILURE and code 7. A null code
                    // keeps the UNKNOWN result as is.
                    return if (generic.state == MainBoardVendState.UNKNOWN && status.protocolCode != null) {
                        result(status, MainBoardVendState.FAILED).copy(
                            failure = VendFailure(
                                vendErrorCode = VendErrorCode.BOARD_REPORTED_FAILURE,
                                protocolCode = status.protocolCode,
                                profileId = profileId
                            )
                        )
                    } else {
                        generic
                    }
                }
            }
            else -> MainBoardVendState.RUNNING
        }
        return result(status, state)
    }

    private companion object {
        const val STATE_COMPLETE = 0
        const val SUCCESS_FLAG = 1
    }
}

/*
 * Turns an EasyTouch status frame into a vend result, choosing the outcome from the protocol state
 * code. State 21 is a rejected command. State 124 is a finished vend whose result code goes
 * through the board's codebook. States 0 and 118 mean the vend is still running, and any other
 * state is reported as unknown.
 */
package com.syravio.temon_mainboard.boards.easy_touch

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class EasyTouchVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    /**
     * Copies the channel and protocol code from the frame into a result with the given state and
     * no failure; callers add a failure with copy().
     */
    private fun result(status: ComDataBean.DataStatus, state: MainBoardVendState) = MainBoardVendResult(
        state = state,
        channelNo = status.channelNo,
        protocolCode = status.protocolCode,
    )

    override fun normalize(
        status: ComDataBean.DataStatus,
        context: VendCommandContext,
    ): MainBoardVendResult {
        return when (status.protocolStateCode) {
            // The failure records the state code 21 itself, not the frame's protocolCode.
            21 -> result(status, MainBoardVendState.FAILED).copy(
                failure = VendFailure(VendErrorCode.COMMAND_REJECTED, 21, profileId),
            )
            124 -> {
                val normalized =
                    MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
                // A result code that the codebook leaves UNKNOWN becomes a definite failure
                // carrying that code. When there is no code at all, the normalizer's result is
                // returned unchanged.
                if (normalized.state == MainBoardVendState.UNKNOWN && status.protocolCode != null) {
                    result(status, MainBoardVendState.FAILED).copy(
                        failure = VendFailure(
                            VendErrorCode.BOARD_UNKNOWN_ERROR,
                            status.protocolCode,
                            profileId,
                        ),
                    )
                } else {
                    normalized
                }
            }
            0, 118 -> result(status, MainBoardVendState.RUNNING)
            else -> result(status, MainBoardVendState.UNKNOWN)
        }
    }
}

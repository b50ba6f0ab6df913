/*
 * Turns a parsed Dida status into a vend result by choosing on the frame kind that DidaParser
 * stored in protocolStateCode. ACK becomes RUNNING, and any lock reply becomes SUCCESS. Motor
 * replies go through the shared codebook normalizer, and any other kind is UNKNOWN. Every result
 * built here copies the channel number and protocol code from the status, so callers can tie it
 * back to the frame.
 */
package com.syravio.temon_mainboard.boards.dida

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.boards.dida.protocol.DidaParser
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class DidaVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        // Local helper, so that each branch only picks a state and an optional failure.
        fun result(state: MainBoardVendState, failure: VendFailure? = null) =
            MainBoardVendResult(
                state = state,
                channelNo = status.channelNo,
                protocolCode = status.protocolCode,
                failure = failure,
            )

        return when (status.protocolStateCode) {
            DidaParser.COMMAND_ACK -> result(MainBoardVendState.RUNNING)
            // DidaParser leaves protocolCode null for lock replies, so there is no code to check,
            // and any valid lock reply counts as success.
            DidaParser.COMMAND_LOCK_RESULT -> result(MainBoardVendState.SUCCESS)
            DidaParser.COMMAND_MOTOR_RESULT -> {
                val protocol = MainBoardVendResultNormalizer.normalizeProtocol(
                    dataStatus = status,
                    profileId = profileId,
                    codebook = codebook,
                )
                // When the normalizer cannot classify a code that is present, the result becomes a
                // board-reported failure carrying that code and profileId. A null code keeps the
                // normalizer's own result.
                if (protocol.state == MainBoardVendState.UNKNOWN && status.protocolCode != null) {
                    result(
                        MainBoardVendState.FAILED,
                        failure = VendFailure(VendErrorCode.BOARD_REPORTED_FAILURE, status.protocolCode, profileId),
                    )
                } else {
                    protocol
                }
            }
            else -> result(MainBoardVendState.UNKNOWN)
        }
    }
}

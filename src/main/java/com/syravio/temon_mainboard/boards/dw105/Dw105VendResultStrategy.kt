/*
 * Turns a DW105 data status into a vend result by its protocol state code. Accepted commands count
 * as running, result frames go through the shared normalizer, and any other state is unknown.
 */
package com.syravio.temon_mainboard.boards.dw105

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * profileId and codebook are passed on to the normalizer and to explicit failures.
 */
internal class Dw105VendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        // Copies the status's channel number and protocol code into a result with the given state.
        fun result(state: MainBoardVendState): MainBoardVendResult = MainBoardVendResult(
            state = state,
            channelNo = status.channelNo,
            protocolCode = status.protocolCode
        )
        return when (status.protocolStateCode) {
            COMMAND_ACCEPTED -> result(MainBoardVendState.RUNNING)
            COMMAND_RESULT -> {
                val normalized = MainBoardVendResultNormalizer.normalizeProtocol(
                    dataStatus = status,
                    profileId = profileId,
                    codebook = codebook
                )
                // When the normalizer gives UNKNOWN but a protocol code is present, for example
                // code 7 with only 2, 3 and 4 mapped, the result is forced to FAILED. It then
                // carries an explicit failure with the board-reported message. A null code keeps
                // UNKNOWN.
                if (normalized.state == MainBoardVendState.UNKNOWN && status.protocolCode != null) {
                    result(MainBoardVendState.FAILED).copy(
                        failure = codebook.explicitFailure(
                            protocolCode = status.protocolCode!!,
                            profileId = profileId,
                            message = VendErrorCode.BOARD_REPORTED_FAILURE.defaultMessage
                        )
                    )
                } else {
                    // Any state other than UNKNOWN, or UNKNOWN with no protocol code, is returned
                    // as the normalizer produced it.
                    normalized
                }
            }
            else -> result(MainBoardVendState.UNKNOWN)
        }
    }

    /**
     * These are values of protocolStateCode, not of protocolCode.
     */
    private companion object {
        // Protocol state codes reported by the board.
        const val COMMAND_ACCEPTED = 5
        const val COMMAND_RESULT = 2
    }
}

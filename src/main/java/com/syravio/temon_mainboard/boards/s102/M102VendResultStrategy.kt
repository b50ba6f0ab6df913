/*
 * Turns an M102 status report into a vend result based on its protocol state code. Idle and
 * running states both report RUNNING, and unrecognised states report UNKNOWN. A completed state is
 * first normalized through the shared codebook. It is then checked against the drop-detection code
 * when a light curtain is configured. The profile id and codebook are fixed at construction and
 * reused for every call.
 */
package com.syravio.temon_mainboard.boards.s102

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class M102VendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult =
        when (status.protocolStateCode) {
            STATUS_IDLE, STATUS_RUNNING -> stateResult(status, MainBoardVendState.RUNNING)
            STATUS_COMPLETED -> {
                val result = MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
                // Non-success results, and configs whose light curtain is "none", pass through
                // unchanged; only a SUCCESS with a light curtain enabled needs the drop check.
                if (result.state != MainBoardVendState.SUCCESS ||
                    context.m102Config.lightCurtain == "none"
                ) {
                    result
                } else {
                    // A detection code of 0 or -3 turns SUCCESS into FAILED with
                    // DROP_NOT_DETECTED, carrying the protocol code or 0 when it is absent. A
                    // missing detection code gives UNKNOWN, and 1 or more keeps the normalized
                    // SUCCESS.
                    when (status.protocolDetectionCode) {
                        null -> stateResult(status, MainBoardVendState.UNKNOWN)
                        in Int.MIN_VALUE..0 -> MainBoardVendResult(
                            MainBoardVendState.FAILED,
                            status.channelNo,
                            status.protocolCode,
                            VendFailure(
                                VendErrorCode.DROP_NOT_DETECTED,
                                status.protocolCode ?: 0,
                                profileId,
                            ),
                        )

                        else -> result
                    }
                }
            }

            else -> stateResult(status, MainBoardVendState.UNKNOWN)
        }

    /**
     * Builds a result with no failure details, carrying only the status's channel number and
     * protocol code.
     */
    private fun stateResult(
        status: ComDataBean.DataStatus,
        state: MainBoardVendState,
    ) = MainBoardVendResult(
        state,
        status.channelNo,
        status.protocolCode,
    )

    private companion object {
        const val STATUS_IDLE = 0
        const val STATUS_RUNNING = 1
        const val STATUS_COMPLETED = 2
        const val RESULT_SUCCESS = 0
    }
}

/*
 * Turns a decoded DataStatus into a MainBoardVendResult by checking conditions in a fixed order.
 * State code 1 means RUNNING. A missing protocolCode means UNKNOWN. A code found in neither the
 * codebook's successCodes nor its failureMappings becomes FAILED with BOARD_UNKNOWN_ERROR. Any
 * other code goes to MainBoardVendResultNormalizer. When the context's lightType is nonzero, a
 * SUCCESS from the normalizer must also pass the detection-code check.
 */
package com.syravio.temon_mainboard.boards.lb

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class LbVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {

    override fun normalize(
        status: ComDataBean.DataStatus,
        context: VendCommandContext,
    ): MainBoardVendResult {
        if (status.protocolStateCode == 1) return result(status, MainBoardVendState.RUNNING)
        val protocolCode = status.protocolCode ?: return result(status, MainBoardVendState.UNKNOWN)

        // Example: if successCodes holds only 0 and failureMappings only 5, a code of 9 ends here
        // rather than reaching the normalizer.
        if (protocolCode !in codebook.successCodes && protocolCode !in codebook.failureMappings) {
            return MainBoardVendResult(
                MainBoardVendState.FAILED,
                status.channelNo,
                protocolCode,
                VendFailure(
                    VendErrorCode.BOARD_UNKNOWN_ERROR,
                    protocolCode,
                    profileId,
                ),
            )
        }

        val normalized = MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
        // With lightType 0 the normalizer's result is returned unchanged. Otherwise a success
        // needs a nonzero protocolDetectionCode. Null gives UNKNOWN, and 0 turns the success into
        // a DROP_NOT_DETECTED failure.
        if (context.lightType != 0 && normalized.state == MainBoardVendState.SUCCESS) {
            return when (status.protocolDetectionCode) {
                null -> result(status, MainBoardVendState.UNKNOWN)
                0 -> MainBoardVendResult(
                    MainBoardVendState.FAILED,
                    status.channelNo,
                    status.protocolCode,
                    VendFailure(VendErrorCode.DROP_NOT_DETECTED, status.protocolCode, profileId),
                )

                else -> normalized
            }
        }
        return normalized
    }

    /**
     * Builds a result with no VendFailure attached, keeping the raw protocolCode, which may be
     * null.
     */
    private fun result(status: ComDataBean.DataStatus, state: MainBoardVendState) =
        MainBoardVendResult(state, status.channelNo, status.protocolCode)
}

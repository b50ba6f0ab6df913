/*
 * Turns a board vend status into a MainBoardVendResult through the shared normalizer and this
 * board's codebook, then tightens one case.
 */
package com.syravio.temon_mainboard.boards.aucma

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

internal class AucmaVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    override fun normalize(
        status: ComDataBean.DataStatus,
        context: VendCommandContext,
    ): MainBoardVendResult {
        val normalized = MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
        // A status with a protocol code that the normalizer leaves UNKNOWN becomes a definite
        // failure with BOARD_UNKNOWN_ERROR, keeping the raw code and profile id. An UNKNOWN status
        // without a protocol code is returned unchanged.
        return if (normalized.state == MainBoardVendState.UNKNOWN && status.protocolCode != null) {
            normalized.copy(
                state = MainBoardVendState.FAILED,
                failure = VendFailure(
                    vendErrorCode = VendErrorCode.BOARD_UNKNOWN_ERROR,
                    protocolCode = status.protocolCode,
                    profileId = profileId,
                ),
            )
        } else {
            normalized
        }
    }
}

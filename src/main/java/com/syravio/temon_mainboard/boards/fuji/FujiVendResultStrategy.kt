/*
 * Turns a board status frame into a vend outcome by comparing its state code with the variant's
 * codes. The ack, nak and poll codes mean RUNNING, and a vend report goes to the shared normalizer
 * with this profile's codebook. Any other code gives UNKNOWN.
 */
package com.syravio.temon_mainboard.boards.fuji

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

internal class FujiVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
    private val variant: FujiProtocolVariant,
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        val code = status.protocolStateCode
        // nak counts as running here, just like ack and poll, so it produces no failure at this
        // point.
        val running = code == variant.ack || code == variant.nak || code == variant.poll
        return if (running) {
            result(status, MainBoardVendState.RUNNING)
        } else if (code == variant.vendReport) {
            val normalized = MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
            // An unclassified report that still carries a board code becomes FAILED, with that
            // code and the profile id recorded in the failure.
            if (normalized.state == MainBoardVendState.UNKNOWN && status.protocolCode != null) {
                result(status, MainBoardVendState.FAILED).copy(
                    failure = VendFailure(
                        VendErrorCode.BOARD_REPORTED_FAILURE,
                        status.protocolCode,
                        profileId
                    )
                )
            } else {
                normalized
            }
        } else {
            result(status, MainBoardVendState.UNKNOWN)
        }
    }

    /**
     * This sets only state, channel and code; the FAILED path above adds its failure through copy.
     */
    private fun result(status: ComDataBean.DataStatus, state: MainBoardVendState) = MainBoardVendResult(
        state = state,
        channelNo = status.channelNo,
        protocolCode = status.protocolCode,
    )
}

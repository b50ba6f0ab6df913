/*
 * Maps a vend status report to a MainBoardVendResult based on its protocol state code. Idle and
 * running states both yield RUNNING. The complete state hands off to the shared normalizer with
 * this profile id and codebook, and any other state yields UNKNOWN.
 */
package com.syravio.temon_mainboard.boards.m101j

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class M101jVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        // Results built here carry the reported channel and result code unchanged.
        fun result(state: MainBoardVendState): MainBoardVendResult = MainBoardVendResult(
            state = state,
            channelNo = status.channelNo,
            protocolCode = status.protocolCode
        )

        // Idle and running both mean the vend is still in progress.
        return when (status.protocolStateCode) {
            STATE_IDLE, STATE_RUNNING -> result(MainBoardVendState.RUNNING)
            // Result codes go through the codebook only once the state is 0x02. Earlier reports
            // stay RUNNING whatever code they carry.
            STATE_COMPLETE -> MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
            else -> result(MainBoardVendState.UNKNOWN)
        }
    }

    private companion object {
        const val STATE_IDLE = 0x00
        const val STATE_RUNNING = 0x01
        const val STATE_COMPLETE = 0x02
    }
}

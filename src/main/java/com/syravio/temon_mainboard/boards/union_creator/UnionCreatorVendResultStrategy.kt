/*
 * Maps a board status to a vend result using protocolStateCode. Null or unlisted codes give
 * UNKNOWN, running states give RUNNING and code 5 gives SUCCESS. Failure states go to the shared
 * protocol normalizer with this board's profile id and codebook. Every non-failure branch copies
 * only channel and protocol code into the result.
 */
package com.syravio.temon_mainboard.boards.union_creator

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorStatus
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class UnionCreatorVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult =
        when (status.protocolStateCode) {
            // A missing state code is never treated as success or failure.
            null -> result(status, MainBoardVendState.UNKNOWN)
            in UnionCreatorStatus.RUNNING_STATES -> result(status, MainBoardVendState.RUNNING)
            // This matches successCodes = setOf(5) in the board's codebook.
            5 -> result(status, MainBoardVendState.SUCCESS)
            in UnionCreatorStatus.FAILURE_STATES -> MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
            else -> result(status, MainBoardVendState.UNKNOWN)
        }

    private fun result(status: ComDataBean.DataStatus, state: MainBoardVendState): MainBoardVendResult = MainBoardVendResult(
        state = state,
        channelNo = status.channelNo,
        protocolCode = status.protocolCode
    )
}

/*
 * Turns a parsed status frame into a vend result, choosing by the protocol state code rather than
 * the error code. States 0 and 1 report RUNNING. STATE_COMPLETE passes to the shared normalizer
 * with this profile id and codebook. Any other state reports UNKNOWN. The context argument is not
 * read.
 */
package com.syravio.temon_mainboard.boards.step_motor

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.boards.step_motor.protocol.StepMotorParser
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

internal class StepMotorVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult = when (
        status.protocolStateCode
    ) {
        // For example, state 1 with protocolCode 3 is still RUNNING, because the failure code is
        // only mapped once state 2 arrives.
        0,
        1,
            -> MainBoardVendResult(
                state = MainBoardVendState.RUNNING,
                channelNo = status.channelNo,
                protocolCode = status.protocolCode,
            )
        StepMotorParser.STATE_COMPLETE,
            -> MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
        else -> MainBoardVendResult(
                state = MainBoardVendState.UNKNOWN,
                channelNo = status.channelNo,
                protocolCode = status.protocolCode,
            )
    }
}

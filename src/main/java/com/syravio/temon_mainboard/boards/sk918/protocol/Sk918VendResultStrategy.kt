/*
 * Turns SK918 spring-status replies into vend results. Protocol states 0 and 1 mean the vend is
 * still running, and 2 means finished, which is decoded by the default strategy. Any other state
 * is unknown. On channels that Sk918VendResultParser says report lock result codes, finished codes
 * 1 to 3 count as success.
 */
package com.syravio.temon_mainboard.boards.sk918.protocol

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import com.syravio.temon_mainboard.workflow.DefaultVendResultStrategy

class Sk918VendResultStrategy(
    profileId: String,
    codebook: BoardVendCodebook,
) : VendResultStrategy {
    private val delegate = DefaultVendResultStrategy(profileId, codebook)

    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        return when (status.protocolStateCode) {
            0, 1 -> status.stateResult(MainBoardVendState.RUNNING)
            2 -> {
                val result = delegate.normalize(status, context)
                when {
                    !Sk918VendResultParser.usesLockResultCodes(context) -> result
                    // Keeps the delegate's channel and code, but forces SUCCESS and sets the last
                    // field to null.
                    status.protocolCode in 1..3 ->
                        result.copy(MainBoardVendState.SUCCESS, result.channelNo, result.protocolCode, null)
                    else -> result
                }
            }
            else -> status.stateResult(MainBoardVendState.UNKNOWN)
        }
    }

}

/**
 * Built directly, without the codebook, so running and unknown results keep the raw channel and
 * code.
 */
private fun ComDataBean.DataStatus.stateResult(state: MainBoardVendState): MainBoardVendResult {
    return MainBoardVendResult(
        state = state,
        channelNo = channelNo,
        protocolCode = protocolCode,
    )
}

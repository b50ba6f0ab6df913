/*
 * Turns a vend status from the board into a MainBoardVendResult using only its protocol code. A
 * code whose low four bits equal 1 is a success, any other code is a failure looked up in the
 * codebook, and a missing code gives an unknown result.
 */
package com.syravio.temon_mainboard.boards.lyy_box

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * profileId and codebook are copied into every failure this strategy reports.
 */
class LyyBoxVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        val response = status.protocolCode
        return when {
            // Only the low nibble is tested, so 0x01, 0x11 and 0x21 all count as success.
            response != null && (response and 0xF) == 1 -> MainBoardVendResult(MainBoardVendState.SUCCESS, status.channelNo, response)
            // The full, unmasked code is used as the codebook key. Code 0 maps to its listed
            // entry, and unlisted codes such as 0x12 fall back to BOARD_REPORTED_FAILURE as well.
            response != null -> MainBoardVendResult(
                state = MainBoardVendState.FAILED,
                channelNo = status.channelNo,
                protocolCode = response,
                failure = VendFailure(
                    vendErrorCode = codebook.failureMappings[response] ?: VendErrorCode.BOARD_REPORTED_FAILURE,
                    protocolCode = response,
                    profileId = profileId,
                ),
            )
            else -> MainBoardVendResult(MainBoardVendState.UNKNOWN, status.channelNo, null)
        }
    }
}

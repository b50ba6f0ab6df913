/*
 * Turns a board's vend status frame into a MainBoardVendResult by looking up its protocol code in
 * the codebook. normalizeMotorVend picks the state. result then attaches the channel and code, and
 * for failed states only, the codebook's failure for that code and profile.
 */
package com.syravio.temon_mainboard.core

import com.syravio.temon_mainboard.model.ComDataBean

object MainBoardVendResultNormalizer {
    fun normalizeProtocol(
        dataStatus: ComDataBean.DataStatus,
        profileId: String,
        codebook: BoardVendCodebook
    ): MainBoardVendResult {
        val code = dataStatus.protocolCode
        val state = normalizeMotorVend(code, codebook)
        return result(dataStatus, profileId, codebook, state)
    }

    private fun normalizeMotorVend(
        code: Int?,
        codebook: BoardVendCodebook
    ): MainBoardVendState = when {
        // Checks run in the order success, failure, running, so a code listed in several sets
        // takes the first match.
        code in codebook.successCodes -> MainBoardVendState.SUCCESS
        code in codebook.failureMappings -> MainBoardVendState.FAILED
        code in codebook.runningCodes -> MainBoardVendState.RUNNING
        else -> when (codebook.unknownPolicy) {
            // A code found in none of the sets becomes UNKNOWN under this policy.
            UnknownVendCodePolicy.WAIT_FOR_TIMEOUT -> MainBoardVendState.UNKNOWN
        }
    }

    private fun result(
        dataStatus: ComDataBean.DataStatus,
        profileId: String,
        codebook: BoardVendCodebook,
        state: MainBoardVendState
    ): MainBoardVendResult {
        val code = dataStatus.protocolCode
        return MainBoardVendResult(
            state = state,
            channelNo = dataStatus.channelNo,
            protocolCode = code,
            failure = if (state == MainBoardVendState.FAILED) codebook.failureFor(code!!, profileId) else null
        )
    }
}

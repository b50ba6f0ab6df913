/*
 * Turns ADH814E status reports into MainBoardVendResult values by switching on the protocol state
 * code. Start rejections map here to fixed vend error codes, and in-progress states become
 * RUNNING. Completion reports go to MainBoardVendResultNormalizer with the board's codebook; the
 * one adh814eCodebook builds treats 0 and 8 as success. Any other state gives UNKNOWN.
 */
package com.syravio.temon_mainboard.boards.adh814e

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * profileId goes into every failure this class builds and is also passed to the normalizer. The
 * codebook is used only for state 2.
 */
class Adh814eVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook
) : VendResultStrategy {
    override fun normalize(
        status: ComDataBean.DataStatus,
        context: VendCommandContext
    ): MainBoardVendResult {
        // Examples: state 3 with code 2 gives FAILED with VEND_BUSY. State 1 gives RUNNING
        // whatever its code, and state 5 gives UNKNOWN.
        return when (status.protocolStateCode) {
            3 -> resolveStartFailure(status)
            0,
            1 -> MainBoardVendResult(
                state = MainBoardVendState.RUNNING,
                channelNo = status.channelNo,
                protocolCode = status.protocolCode
            )
            2 ->
                MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
            else -> MainBoardVendResult(
                state = MainBoardVendState.UNKNOWN,
                channelNo = status.channelNo,
                protocolCode = status.protocolCode
            )
        }
    }

    private fun resolveStartFailure(status: ComDataBean.DataStatus): MainBoardVendResult {
        // A start rejection with no protocol code is reported as UNKNOWN with no failure attached,
        // not as FAILED.
        val code = status.protocolCode ?: return MainBoardVendResult(
            state = MainBoardVendState.UNKNOWN,
            channelNo = status.channelNo
        )
        // Codes outside 1..4 still fail the vend, as BOARD_UNKNOWN_ERROR with the raw code in the
        // message; for example, code 7 gives a message that ends in 7.
        val (errorCode, message) = when (code) {
            1 ->
                VendErrorCode.INVALID_COMMAND to "无效的电机索引"
            2 ->
                VendErrorCode.VEND_BUSY to "当前有另一个电机正在运行"
            4 ->
                VendErrorCode.BOARD_REPORTED_FAILURE to "掉货检测故障或被遮挡"
            3 ->
                VendErrorCode.COMMAND_REJECTED to "上一笔出货结果尚未确认"
            else -> VendErrorCode.BOARD_UNKNOWN_ERROR to "主板拒绝出货指令: $code"
        }
        return MainBoardVendResult(
            state = MainBoardVendState.FAILED,
            channelNo = status.channelNo,
            protocolCode = code,
            failure = VendFailure(
                vendErrorCode = errorCode,
                protocolCode = code,
                profileId = profileId,
                message = message
            )
        )
    }
}

/** Maps ADH814E completion codes to vend errors; 0 and 8 count as success. */
fun adh814eCodebook(): BoardVendCodebook = vendCodebook(
    *arrayOf(
        1 to VendErrorCode.BOARD_UNKNOWN_ERROR,
        2 to VendErrorCode.MOTOR_OVERCURRENT,
        3 to VendErrorCode.BOARD_REPORTED_FAILURE,
        4 to VendErrorCode.MOTOR_DISCONNECTED,
        5 to VendErrorCode.DROP_NOT_DETECTED,
        6 to VendErrorCode.BOARD_REPORTED_FAILURE,
        7 to VendErrorCode.DROP_NOT_DETECTED,
        9 to VendErrorCode.DROP_NOT_DETECTED,
        10 to VendErrorCode.MOTOR_NO_STOP_SIGNAL
    ),
    successCodes = setOf(0, 8),
    runningCodes = emptySet()
)

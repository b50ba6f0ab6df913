/*
 * Turns a polled Kkit808 status into a MainBoardVendResult. State codes 0 and 1 mean still
 * running, 2 means finished, and any other code is unknown. For a finished poll, a non-zero
 * protocol code is translated through the shared normalizer and codebook. A zero code is also
 * checked against the drop-detection code, unless the command's lightType turns detection off.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

internal class Kkit808VendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {

    override fun normalize(
        status: ComDataBean.DataStatus,
        context: VendCommandContext,
    ): MainBoardVendResult =
        when (status.protocolStateCode) {
            // 状态 2：已完成，根据 protocolCode 判断结果
            2 -> {
                val protocolCode = status.protocolCode
                if (protocolCode == null) {
                    // 完成了但没有结果码，给未知
                    stateResult(status, MainBoardVendState.UNKNOWN)
                } else if (protocolCode != 0) {
                    // 交给通用归一化器翻译错误码
                    val protocolResult = MainBoardVendResultNormalizer.normalizeProtocol(
                        dataStatus = status, profileId = profileId, codebook = codebook
                    )
                    // The normalizer's answer is kept unless it is UNKNOWN; in that case the poll
                    // becomes FAILED with BOARD_UNKNOWN_ERROR carrying the raw protocol code.
                    if (protocolResult.state != MainBoardVendState.UNKNOWN) {
                        protocolResult
                    } else {
                        // 识别不了的错误码按主板未知错误处理
                        failureResult(status, VendErrorCode.BOARD_UNKNOWN_ERROR, protocolCode)
                    }
                } else if (context.lightType == LIGHT_DISABLED) {
                    MainBoardVendResultNormalizer.normalizeProtocol(
                        dataStatus = status, profileId = profileId, codebook = codebook
                    )
                } else {
                    // 电机成功且启用了掉货检测，再看检测码
                    val detectionCode = status.protocolDetectionCode
                    // A missing or zero detection code counts as no detection fault, so the
                    // normalizer decides the outcome from the zero protocol code.
                    if (detectionCode == null || detectionCode == 0) {
                        MainBoardVendResultNormalizer.normalizeProtocol(
                            dataStatus = status, profileId = profileId, codebook = codebook
                        )
                    } else {
                        // Detection codes 1 and 2 map to DROP_NOT_DETECTED and any other non-zero
                        // code maps to BOARD_UNKNOWN_ERROR; for example, protocolCode 0 with
                        // detectionCode 2 gives FAILED, DROP_NOT_DETECTED, failure code 2.
                        failureResult(
                            status,
                            if (detectionCode == 1 || detectionCode == 2) {
                                VendErrorCode.DROP_NOT_DETECTED
                            } else {
                                VendErrorCode.BOARD_UNKNOWN_ERROR
                            },
                            detectionCode,
                        )
                    }
                }
            }

            // 状态 0/1：仍在出货
            0, 1 -> {
                stateResult(status, MainBoardVendState.RUNNING)
            }

            // 其他状态：未知
            else -> stateResult(status, MainBoardVendState.UNKNOWN)
        }

    /** 按给定状态构造结果。 */
    private fun stateResult(
        status: ComDataBean.DataStatus,
        state: MainBoardVendState,
    ): MainBoardVendResult = MainBoardVendResult(
        state = state,
        channelNo = status.channelNo,
        protocolCode = status.protocolCode,
    )

    /**
     * Builds a FAILED result whose failure carries the given code, which may be the detection
     * code, while protocolCode still copies the status value; in the detection case the two
     * differ, e.g. 0 and 2.
     */
    private fun failureResult(
        status: ComDataBean.DataStatus,
        error: VendErrorCode,
        failureProtocolCode: Int,
    ): MainBoardVendResult = MainBoardVendResult(
        state = MainBoardVendState.FAILED,
        channelNo = status.channelNo,
        protocolCode = status.protocolCode,
        failure = VendFailure(error, failureProtocolCode, profileId),
    )

    private companion object {
        /** 电机结果：0 表示成功 */
        const val MOTOR_SUCCESS = 0x00000000
        // Compared against context.lightType; zero sends a successful motor result straight to the
        // normalizer without looking at the detection code.
        const val LIGHT_DISABLED = 0x00000000
        const val LIGHT_HAS_GOODS = 0x00000000
        const val LIGHT_NO_GOODS_1 = 0x00000001
        const val LIGHT_NO_GOODS_2 = 0x00000002
    }
}

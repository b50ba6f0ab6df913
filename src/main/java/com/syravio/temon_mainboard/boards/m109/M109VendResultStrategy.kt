/*
 * Turns an M109 status reply into a MainBoardVendResult by switching on the protocol state code.
 * States 0 and 1 give RUNNING, and any unlisted state gives UNKNOWN. State 2 goes to
 * MainBoardVendResultNormalizer with this board's codebook, and a successful result can still be
 * held back by the light-detection code when the command asked for a light check.
 */
package com.syravio.temon_mainboard.boards.m109

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * M109 结算策略。
 *
 * - 状态 `0/1` 视为进行中；
 * - 状态 `2` 交由通用词典归一化；开启灯检且结果为成功时，
 *   检测码为 `0` 继续等待，缺少检测码视为未知；
 * - 其他状态视为未知。
 */
class M109VendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook
) : VendResultStrategy {
    private companion object {
        @Deprecated("M109 九状态已迁移到 ComDataBean ProtocolState，仅供旧调用点过渡")
        const val STATE_IDLE: Int = 0

        @Deprecated("M109 九状态已迁移到 ComDataBean ProtocolState，仅供旧调用点过渡")
        const val STATE_RUNNING: Int = 1

        @Deprecated("M109 九状态已迁移到 ComDataBean ProtocolState，仅供旧调用点过渡")
        const val STATE_COMPLETE: Int = 2
    }

    /**
     * The context supplies only the command's lightType; every other output field is read from the
     * status.
     */
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        return when (status.protocolStateCode) {
            0, 1 -> result(status, MainBoardVendState.RUNNING)

            2 -> {
                val normalized = MainBoardVendResultNormalizer.normalizeProtocol(
                    dataStatus = status,
                    profileId = profileId,
                    codebook = codebook
                )
                // A lightType of 0 or a non-success result is returned as the normalizer gave it,
                // so failures pass through even when light checking is on.
                if (context.lightType == 0 || normalized.state != MainBoardVendState.SUCCESS) {
                    normalized
                } else {
                    // Example with lightType 1 and a success result: a detection code of 0 gives
                    // RUNNING, so the caller keeps polling; 3 keeps the success; a missing code
                    // gives UNKNOWN.
                    when (status.protocolDetectionCode) {
                        null -> result(status, MainBoardVendState.UNKNOWN)
                        0 -> result(status, MainBoardVendState.RUNNING)
                        else -> normalized
                    }
                }
            }

            else -> result(status, MainBoardVendState.UNKNOWN)
        }
    }

    /**
     * Builds a bare result that copies only the channel and protocol code from the status, with no
     * codebook lookup.
     */
    private fun result(status: ComDataBean.DataStatus, state: MainBoardVendState): MainBoardVendResult {
        return MainBoardVendResult(
            state = state,
            channelNo = status.channelNo,
            protocolCode = status.protocolCode
        )
    }
}

/*
 * Converts a decoded ADH815 vend status into a MainBoardVendResult. State codes 0 and 1 report a
 * running vend, and any code other than 0, 1 or 2 reports UNKNOWN. Code 2 goes to
 * MainBoardVendResultNormalizer together with a codebook. That codebook is chosen on every call
 * from the command context, so the same error number can mean different faults depending on the
 * drop-detection setting.
 */
package com.syravio.temon_mainboard.boards.adh815

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * ADH815 出货结果语义策略。
 *
 * 传统电机错误和掉货检测错误分别使用不同 codebook。
 */
class Adh815VendResultStrategy(
    private val profileId: String,
    private val motorCodebook: BoardVendCodebook,
) : VendResultStrategy {
    /**
     * Built once for each strategy instance, and used only when the context reports that drop
     * detection is enabled.
     */
    private val dropDetectionCodebook = adh815DropDetectionCodebook()

    /**
     * Copies the channel and protocol code from the status, so RUNNING and UNKNOWN results still
     * identify which channel they refer to.
     */
    private fun stateResult(status: ComDataBean.DataStatus, state: MainBoardVendState): MainBoardVendResult {
        return MainBoardVendResult(state, status.channelNo, status.protocolCode)
    }

    /**
     * ADH815 掉货检测开启时，错误段码表要切换到掉货检测语义。
     */
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult {
        return when (status.protocolStateCode) {
            0, 1 -> stateResult(status, MainBoardVendState.RUNNING)
            2 -> {
                MainBoardVendResultNormalizer.normalizeProtocol(
                    dataStatus = status,
                    profileId = profileId,
                    codebook = if (context.adh815Config.dropDetectionEnabled()) {
                        dropDetectionCodebook
                    } else {
                        motorCodebook
                    },
                )
            }
            else -> stateResult(status, MainBoardVendState.UNKNOWN)
        }
    }
}

/*
 * Turns a parsed board status into a vend result by layering light-sensor detection over the
 * shared codebook normalization. The result from MainBoardVendResultNormalizer is computed first,
 * and a FAILED result there always wins. When the command used a light sensor (lightType not 0), a
 * detection code decides the state on its own. Without a detection code, a codebook SUCCESS is
 * held back as RUNNING.
 */
package com.syravio.temon_mainboard.boards.s427

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class S427VendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    override fun normalize(
        status: ComDataBean.DataStatus,
        context: VendCommandContext,
    ): MainBoardVendResult {
        val legacy = MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
        // A codebook failure ends the check here, even when a detection code would report waiting
        // or success.
        if (legacy.state == MainBoardVendState.FAILED) {
            return legacy
        }
        val detectionCode = status.protocolDetectionCode
        // The detection code only counts for light-sensor commands; with lightType 0 it is ignored
        // and the codebook result stands.
        if (context.lightType != 0 && detectionCode != null) {
            // Detection 1 gives SUCCESS and 0 gives RUNNING; any other value, such as 5, gives
            // UNKNOWN with protocolCode 5, which carries the detection code instead of
            // status.protocolCode.
            return when (val code = detectionCode.toInt()) {
                DETECTION_WAITING -> MainBoardVendResult(
                    state = MainBoardVendState.RUNNING,
                    channelNo = status.channelNo,
                    protocolCode = status.protocolCode,
                )
                DETECTION_SUCCESS -> MainBoardVendResult(
                    state = MainBoardVendState.SUCCESS,
                    channelNo = status.channelNo,
                    protocolCode = status.protocolCode,
                )
                else -> MainBoardVendResult(
                    state = MainBoardVendState.UNKNOWN,
                    channelNo = status.channelNo,
                    protocolCode = code,
                )
            }
        }
        // With a light sensor but no detection code yet, a codebook success becomes RUNNING so
        // that success waits for a detection reading; every other state passes through unchanged.
        return if (
            context.lightType != 0 &&
            legacy.state == MainBoardVendState.SUCCESS
        ) {
            MainBoardVendResult(
                state = MainBoardVendState.RUNNING,
                channelNo = status.channelNo,
                protocolCode = status.protocolCode,
            )
        } else {
            legacy
        }
    }

    private companion object {
        const val DETECTION_SUCCESS = 1
        const val DETECTION_WAITING = 0
    }
}

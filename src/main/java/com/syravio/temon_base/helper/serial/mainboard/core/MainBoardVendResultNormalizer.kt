/*
 * Turns a raw board status into a MainBoardVendResult whose state is SUCCESS, FAILED, RUNNING or
 * UNKNOWN. The full normalize picks a failure-code set from the context's profile id. It then
 * decides whether the vend is judged by the light result or by the motor channel result, and hands
 * off to one of two private classifiers. The object holds only fixed, read-only sets, so calls
 * share no changing state and need no order.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_base.helper.serial.ComDataBean

object MainBoardVendResultNormalizer {
    /**
     * Channel result codes that fail under every profile; each profile set below adds its own
     * codes on top, so code 8 fails only for easy_touch and 10 only for s102.
     */
    private val commonFailureChannelResults = setOf(1, 2, 3, 4, 5, 6, 11, 98, 99)
    private val easyTouchFailureChannelResults = commonFailureChannelResults + 8
    private val s102FailureChannelResults = commonFailureChannelResults + 10
    private val didaFailureChannelResults = commonFailureChannelResults + setOf(13, 14, 15)

    private fun failureChannelResults(context: VendCommandContext?): Set<Int> {
        // A null context or an unlisted profile id falls back to the common set.
        return when (context?.profileId) {
            "easy_touch" -> easyTouchFailureChannelResults
            "s102" -> s102FailureChannelResults
            "dida" -> didaFailureChannelResults
            else -> commonFailureChannelResults
        }
    }

    fun normalize(
        dataStatus: ComDataBean.DataStatus,
        lightType: Int
    ): MainBoardVendResult {
        // With a null context the light type stays as passed: the profile check cannot match, and
        // a 0 light type stays 0.
        return normalize(dataStatus = dataStatus, lightType = lightType, context = null)
    }

    fun normalize(
        dataStatus: ComDataBean.DataStatus,
        lightType: Int,
        context: VendCommandContext?
    ): MainBoardVendResult {
        val channelResult = dataStatus.channelResult
        val lightResult = dataStatus.lightResult
        val channelNo = dataStatus.channelNo
        val failureChannelResults = failureChannelResults(context)
        val normalizedLightType = when {
            // For either adh815 profile the caller's light type is ignored: drop detection enabled
            // selects the light path, anything else the motor path.
            context?.profileId in setOf("adh815", "adh815_wrapped") -> if (context?.adh815Config?.dropDetectionEnabled() == true) 1 else 0
            // A caller light type of 0 defers to the context's light type, and to 0 when there is
            // no context.
            lightType == 0 -> context?.lightType ?: 0
            else -> lightType
        }
        // Example: caller passes 0, context light type is 2, so the light path is taken.
        val state = if (normalizedLightType != 0) {
            normalizeLightVend(channelResult, lightResult, failureChannelResults)
        } else {
            normalizeMotorVend(channelResult, failureChannelResults)
        }
        return MainBoardVendResult(
            state = state,
            channelResult = channelResult,
            lightResult = lightResult,
            channelNo = channelNo
        )
    }

    private fun normalizeLightVend(
        channelResult: Int,
        lightResult: Int,
        failureChannelResults: Set<Int>
    ): MainBoardVendState {
        return when {
            // Any nonzero light result wins even over a failure code; lightResult 1 with
            // channelResult 3 is SUCCESS.
            lightResult != 0 -> MainBoardVendState.SUCCESS
            channelResult in failureChannelResults -> MainBoardVendState.FAILED
            else -> MainBoardVendState.RUNNING
        }
    }

    private fun normalizeMotorVend(
        channelResult: Int,
        failureChannelResults: Set<Int>
    ): MainBoardVendState {
        return when {
            // Example under the common set: 0 is SUCCESS, 3 FAILED, 9 RUNNING, and 8 UNKNOWN.
            channelResult == 0 -> MainBoardVendState.SUCCESS
            channelResult in failureChannelResults -> MainBoardVendState.FAILED
            channelResult == 9 -> MainBoardVendState.RUNNING
            else -> MainBoardVendState.UNKNOWN
        }
    }
}

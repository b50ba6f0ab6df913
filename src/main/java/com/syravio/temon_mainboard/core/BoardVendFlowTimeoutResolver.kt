package com.syravio.temon_mainboard.core

import kotlin.math.max

/**
 * 统一计算主板出货结果等待超时。
 *
 * 规则：
 * 1. 固定超时作为最小值
 * 2. 若协议可提供出货计划耗时，则取二者最大值
 */
object BoardVendFlowTimeoutResolver {

    fun resolveSeconds(
        policy: BoardVendFlowPolicy,
        protocol: MainBoardProtocol,
        context: VendCommandContext
    ): Int {
        val planTimeoutMs = protocol.vendPlanTimeoutMs(context.toOpenChannelCommand())
        // Milliseconds round up to whole seconds and a negative buffer counts as 0, so 8500 ms
        // with buffer 1 gives 9 + 1 = 10, beating the default 8.
        val runtimeTimeoutSeconds = planTimeoutMs?.let { timeoutMs ->
            ((timeoutMs + 999L) / 1000L).toInt() + max(policy.runtimeCompletionBufferSeconds, 0)
        } ?: 0
        return max(policy.vendResultTimeoutSeconds, runtimeTimeoutSeconds)
    }

    fun resolveSeconds(
        policy: BoardVendFlowPolicy,
        protocol: MainBoardProtocol,
        channel: String,
        chType: Int,
        lightType: Int
    ): Int {
        // Builds a context without a profileId from the raw channel fields.
        return resolveSeconds(
            policy = policy,
            protocol = protocol,
            context = VendCommandContext(
                channel = channel,
                chType = chType,
                lightType = lightType
            )
        )
    }
}

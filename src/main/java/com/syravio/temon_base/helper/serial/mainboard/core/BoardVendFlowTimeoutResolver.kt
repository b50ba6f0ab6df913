/*
 * Picks how many seconds to wait for a vend result: the larger of the policy timeout and the
 * protocol plan's own timeout plus a buffer.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

object BoardVendFlowTimeoutResolver {
    fun resolveSeconds(
        policy: BoardVendFlowPolicy,
        protocol: MainBoardProtocol,
        context: VendCommandContext,
    ): Int {
        // Unsupported or zero-timeout plans give 0. Otherwise 2500 ms rounds up to 3, and a buffer
        // of 1 makes 4, so the default of 8 still wins.
        val runtimeTimeoutSeconds = protocol.plan(context.toOpenChannelCommand())
            .takeIf { it.isSupported && it.timeoutMs > 0 }
            ?.let { ((it.timeoutMs + 999L) / 1000L).toInt() + policy.runtimeCompletionBufferSeconds.coerceAtLeast(0) }
            ?: 0
        return maxOf(policy.vendResultTimeoutSeconds, runtimeTimeoutSeconds)
    }

    fun resolveSeconds(
        policy: BoardVendFlowPolicy,
        protocol: MainBoardProtocol,
        channel: String,
        chType: Int,
        lightType: Int,
    ): Int = resolveSeconds(
        policy = policy,
        protocol = protocol,
        context = VendCommandContext(channel, chType, lightType),
    )
}

/*
 * Holds vend flow settings: an optional status pre-read before lit vends, a minimum result wait of
 * 8 seconds by default, and a 1-second buffer added to board-planned durations.
 */
package com.syravio.temon_mainboard.core

/**
 * 主板出货流程策略。
 *
 * 说明：
 * 1. primeStatusReadBeforeVendWithLight：是否在带灯光出货前预读一次状态
 * 2. vendResultTimeoutSeconds：等待主板最终出货结果（成功/失败）的超时时间
 * 3. runtimeCompletionBufferSeconds：在主板给出货计划耗时后追加的完成缓冲
 */
data class BoardVendFlowPolicy(
    val primeStatusReadBeforeVendWithLight: Boolean = false,
    val vendResultTimeoutSeconds: Int = DEFAULT_VEND_RESULT_TIMEOUT_SECONDS,
    val runtimeCompletionBufferSeconds: Int = DEFAULT_RUNTIME_COMPLETION_BUFFER_SECONDS
) {
    companion object {
        const val DEFAULT_VEND_RESULT_TIMEOUT_SECONDS = 8
        const val DEFAULT_RUNTIME_COMPLETION_BUFFER_SECONDS = 1
    }
}

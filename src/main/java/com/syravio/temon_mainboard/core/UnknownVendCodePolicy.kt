package com.syravio.temon_mainboard.core

/**
 * 未收到可分类出货 ACK/NACK 时的等待策略。
 */
enum class UnknownVendCodePolicy {
    /**
     * This is the only policy: with no classifiable ACK/NACK, wait for the timeout.
     */
    WAIT_FOR_TIMEOUT,
}

package com.syravio.temon_mainboard.boards.kkit808.protocol

/**
 * Kkit808 各阶段的重试次数上限，以及在第几次重试时重新打开连接。
 */
internal object Kkit808RecoveryPolicy {
    /** 首包（preflight）的最大重试次数。 */
    const val MAX_PREFLIGHT_ATTEMPTS = 15

    /** 发送开启指令的最大重试次数。 */
    const val MAX_OPEN_ATTEMPTS = 10

    /** 结果轮询的最大次数。 */
    const val MAX_RESULT_POLL_ATTEMPTS = 25

    /** 应答帧确认的最大重试次数。 */
    const val MAX_ACK_ATTEMPTS = 10

    /** 末尾 Idle 帧的重试次数上限。 */
    const val MAX_FINAL_IDLE_ATTEMPTS = 10

    /** Key 指令的重试上限。 */
    const val MAX_KEY_ATTEMPTS = 5

    /** 配置指令的重试上限。 */
    const val MAX_CONFIG_ATTEMPTS = 15

    /** 应答帧重试达到这些次数时，重新打开连接。 */
    val ACK_REOPEN_ATTEMPTS = setOf(7, 9)

    /** 末尾 Idle 帧重试达到这些次数时，重新打开连接。 */
    val FINAL_IDLE_REOPEN_ATTEMPTS = setOf(7, 9)

    /** 首包重试达到这些次数时，重新打开连接。 */
    val PREFLIGHT_REOPEN_ATTEMPTS = setOf(8, 14)

    /** 开启指令重试达到这些次数时，重新打开连接。 */
    val OPEN_REOPEN_ATTEMPTS = setOf(7, 9)

    /** 结果轮询达到这些次数时，重新打开连接。 */
    val RESULT_REOPEN_ATTEMPTS = setOf(24)

    /** 配置指令重试达到这些次数时，重新打开连接。 */
    val CONFIG_REOPEN_ATTEMPTS = setOf(8, 14)

    /** 首包应答确认的重试上限。 */
    const val MAX_PREFLIGHT_ACK_ATTEMPTS = 5
}

/*
 * Tracks one command session at a time and keeps the last poll frame recorded during its result
 * phase. While the slot is held, callers must run tryStartCommand, markResultPhase,
 * recordCompletedResult and markCompletedResultReady in that order. finishCommand(keepResult =
 * true) releases the slot but leaves a ready frame for consumeCompletedResult, which returns it
 * only for a matching address and motor index.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

/**
 * Kkit808 会话状态。
 *
 * - `commandActive`：当前是否有命令会话进行中
 * - `resultPhase`：是否已进入结果轮询阶段
 * - `completedResult`：结果轮询期间记录的最近一帧，
 *   [completedResultReady] 控制其是否可被消费
 *
 * 所有方法均为 `@Synchronized`，保证跨线程读写一致。
 */
internal class Kkit808SessionState {

    private var commandActive = false
    private var resultPhase = false
    private var completedResult: Kkit808Parser.PollFrame? = null
    private var completedResultReady = false

    /** 当前是否有命令会话进行中。 */
    @get:Synchronized
    val isCommandActive: Boolean
        get() = commandActive

    /** 当前没有进行中的会话时为 true。 */
    @Synchronized
    fun acceptsCompletedResults(): Boolean = !commandActive

    /**
     * 尝试占用会话槽位。
     *
     * @return `true` 表示当前调用成功获得会话权；
     *         `false` 表示已有会话进行中。
     */
    @Synchronized
    fun tryStartCommand(): Boolean {
        // A second caller during an active session gets false and changes nothing; a successful
        // claim also wipes any frame kept from an earlier session.
        return if (commandActive) {
            false
        } else {
            commandActive = true
            resultPhase = false
            completedResult = null
            completedResultReady = false
            true
        }
    }

    /**
     * 退出当前会话槽位。
     *
     * @param keepResult 是否保留已记录的结果帧供之后消费。
     */
    @Synchronized
    fun finishCommand(keepResult: Boolean = false) {
        commandActive = false
        resultPhase = false
        if (!keepResult) {
            completedResult = null
            completedResultReady = false
        }
    }

    /** 标记进入结果轮询阶段，仅在会话进行中生效。 */
    @Synchronized
    fun markResultPhase() {
        if (commandActive) {
            resultPhase = true
        }
    }

    /**
     * 记录结果轮询得到的最近一帧。
     *
     * 会话未进行或尚未进入结果阶段时忽略。
     */
    @Synchronized
    fun recordCompletedResult(result: Kkit808Parser.PollFrame) {
        if (commandActive && resultPhase) {
            completedResult = result
            // A newer frame replaces the old one and must be marked ready again before it can be
            // consumed.
            completedResultReady = false
        }
    }

    /** 标记已记录的结果可被消费。 */
    @Synchronized
    fun markCompletedResultReady() {
        if (commandActive && completedResult != null) {
            completedResultReady = true
        }
    }

    /**
     * 尝试消费已就绪的结果。
     *
     * 只有 `address` 与 `motorIndex` 都匹配时才返回并清除该结果。
     */
    @Synchronized
    fun consumeCompletedResult(address: Int, motorIndex: Int): Kkit808Parser.PollFrame? {
        if (!completedResultReady) return null
        val result = completedResult ?: return null
        // On a mismatch the frame stays stored and ready, so a later call with the right pair can
        // still take it.
        if (result.address != address || result.motorIndex != motorIndex) return null
        completedResult = null
        completedResultReady = false
        return result
    }
}

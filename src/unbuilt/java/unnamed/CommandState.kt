/*
 * Tracks one command at a time through start, result phase, result capture and hand-off, and every
 * method is synchronized on the instance. The expected order is tryStartCommand, enterResultPhase,
 * setCompletedResult, markResultReady and then takeCompletedResult, with reset ending the command.
 * A call made out of that order is silently ignored and does not throw.
 */
package unnamed

/**
 * 状态机：串口请求/结果生命周期管理（线程安全）。
 *
 * - commandActive：是否有命令正在执行（发送 -> 处理结果）
 * - resultPhase：是否进入“可解析结果”阶段
 * - completedResult：最近一次可用结果
 * - completedResultReady：结果是否已就绪（供上层消费）
 */
internal class CommandState {
    private var commandActive = false
    private var resultPhase = false
    private var completedResult: ResponseParser.PollFrame? = null
    private var completedResultReady = false

    /**
     * 是否处于空闲态（没有命令在执行）。
     */
    @Synchronized
    fun isCommandIdle(): Boolean = !commandActive

    /**
     * 当前是否有命令正在执行。
     */
    @Synchronized
    fun isCommandActive(): Boolean = commandActive

    /**
     * 尝试启动一条命令；若已有命令在执行则失败。
     */
    @Synchronized
    fun tryStartCommand(): Boolean {
        if (commandActive) return false
        commandActive = true
        // Clearing the phase and any earlier result keeps a frame left over from the previous
        // command from being taken for this one.
        resultPhase = false
        completedResult = null
        completedResultReady = false
        return true
    }

    /**
     * 进入结果解析阶段（仅在命令活跃时生效）。
     */
    @Synchronized
    fun enterResultPhase() {
        if (commandActive) resultPhase = true
    }

    /**
     * 标记结果就绪（允许上层拉取 completedResult）。
     */
    @Synchronized
    fun markResultReady() {
        if (commandActive && completedResult != null) completedResultReady = true
    }

    /**
     * 写入最近一次结果帧（仅在命令活跃且处于结果阶段时生效）。
     */
    @Synchronized
    fun setCompletedResult(result: ResponseParser.PollFrame) {
        if (commandActive && resultPhase) {
            completedResult = result
            // A newer frame replaces the old one and has to be marked ready again before it can be
            // taken.
            completedResultReady = false
        }
    }

    /**
     * 若存在就绪结果且 address/motorIndex 匹配则取走。
     */
    @Synchronized
    fun takeCompletedResult(address: Int, motorIndex: Int): ResponseParser.PollFrame? {
        if (!completedResultReady) return null
        val result = completedResult ?: return null
        // A frame whose address or motorIndex differs stays stored and ready, so a caller asking
        // for another address or motor does not consume it.
        if (result.address != address || result.motorIndex != motorIndex) return null
        completedResult = null
        completedResultReady = false
        return result
    }

    /**
     * 重置命令状态（可选择是否保留已完成结果）。
     */
    @Synchronized
    fun reset(keepCompletedResult: Boolean = false) {
        commandActive = false
        resultPhase = false
        // With keepCompletedResult true, a ready frame can still be taken after the command stops
        // being active.
        if (!keepCompletedResult) {
            completedResult = null
            completedResultReady = false
        }
    }
}

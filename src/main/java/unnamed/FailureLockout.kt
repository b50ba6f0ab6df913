/*
 * Counts consecutive failed checks and, once maxFailCount is reached, refuses further attempts
 * until lockMillis has passed on the injected clock. attempt first asks remainingLockMillis
 * whether a lock is active, then runs the check: success clears all state, while failure
 * increments the counter and, at the limit, starts the lock and zeroes the counter.
 */
package unnamed

/**
 * 失败计数与锁定管理，用于连续失败后禁止继续尝试。
 *
 * - [maxFailCount]：最大失败次数。
 * - [lockMillis]：锁定时长（毫秒）。
 * - [nowMillis]：时间源。
 */
class FailureLockout(
    private val maxFailCount: Int = 5,
    private val lockMillis: Long = 5 * 60 * 1000L,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    private var failCount: Int = 0
    private var lockUntilMillis: Long = 0L

    init {
        require(maxFailCount > 0) { "maxFailCount must be greater than 0" }
        require(lockMillis > 0) { "lockMillis must be greater than 0" }
    }

    /** 获取剩余锁定时间，单位为秒；未锁定返回 null，并清空锁定状态。 */
    private fun remainingLockMillis(): RetryState.Locked? {
        val remaining = this.lockUntilMillis - this.nowMillis()
        if (remaining <= 0) {
            this.lockUntilMillis = 0L
            return null
        }
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2.
        val seconds = remaining.plus(999) / 1000
        return RetryState.Locked(seconds.coerceAtLeast(1).toInt())
    }

    /**
     * 尝试验证，根据 [isValid] 结果更新状态并返回当前状态。
     */
    fun attempt(isValid: () -> Boolean): RetryState {
        val locked = remainingLockMillis()
        if (locked != null) {
            return locked
        }
        if (isValid()) {
            reset()
            return RetryState.Idle
        }
        failCount += 1
        val attemptsLeft = maxFailCount - failCount
        if (attemptsLeft <= 0) {
            // Zeroing here means that, after the lock expires, a fresh run of maxFailCount tries
            // is allowed.
            failCount = 0
            lockUntilMillis = this.nowMillis() + lockMillis
        }
        return RetryState.Failure(attemptsLeft.coerceAtLeast(0))
    }

    /** 重置失败次数与锁定状态。 */
    fun reset() {
        failCount = 0
        lockUntilMillis = 0L
    }

    companion object
}

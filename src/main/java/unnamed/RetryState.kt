package unnamed

/** Retry state. */
sealed class RetryState {
    /** Idle, no retry in progress */
    object Idle : RetryState()
    /** Retryable failure, remaining retry count */
    data class Failure(val remainingAttempts: Int) : RetryState()
    /** Locked, retry after specified number of seconds */
    data class Locked(val retryAfterSeconds: Int) : RetryState()
}

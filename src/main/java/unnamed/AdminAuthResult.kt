package unnamed

/** What an admin login request ended with; [operator] names who logged in or tried. */
sealed class AdminAuthResult {
    data class Success(val mode: LoginType, val operator: String) : AdminAuthResult()
    data class Failure(val mode: LoginType, val operator: String, val remainingAttempts: Int) : AdminAuthResult()
    data class Locked(val mode: LoginType, val operator: String, val retryAfterSeconds: Int) : AdminAuthResult()
    object Cancelled : AdminAuthResult()
}

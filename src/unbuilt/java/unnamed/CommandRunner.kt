/*
 * Turns a command start into a send status: if block throws, the error is logged, cleanup runs
 * with its own failure also logged, and START_FAILED is returned instead of the throwable
 * propagating.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

object CommandRunner {
    /**
     * Runs [block]; on failure logs the error, runs [cleanup] and clears [commandRunning].
     */
    fun runCommand(
        tag: String,
        commandRunning: AtomicBoolean,
        cleanup: () -> Unit,
        logError: (String, String, Throwable) -> Unit = AppLog::e,
        block: () -> Unit,
    ): SendStatus = try {
        block()
        SendStatus.SENT
    } catch (e: Throwable) {
        logError(tag, "Failed to start runtime command: ${e.message}", e)
        try {
            cleanup()
        } catch (cleanupError: Throwable) {
            logError(tag, "Failed to cleanup runtime command after start error", cleanupError)
        } finally {
            // This sits in finally so the flag is cleared even when cleanup throws; on success the
            // flag is left for the caller.
            commandRunning.set(false)
        }
        SendStatus.START_FAILED
    }
}

/*
 * Runs a start block, returning SENT on success, or START_FAILED after logging, cleanup and
 * clearing the running flag.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_base.helper.util.Logger

import java.util.concurrent.atomic.AtomicBoolean

object RuntimeCommandGuard {
    /**
     * The flag is cleared only on failure; after SENT the caller keeps it set.
     */
    inline fun start(
        tag: String,
        commandRunning: AtomicBoolean,
        cleanup: () -> Unit,
        logError: (String, String, Throwable) -> Unit = Logger::e,
        block: () -> Unit
    ): BoardCommandResult {
        return try {
            block()
            BoardCommandResult.SENT
        } catch (e: Throwable) {
            logError(tag, "Failed to start runtime command: ${e.message}", e)
            // Cleanup errors are logged and swallowed, and finally still clears the flag.
            try {
                cleanup()
            } catch (cleanupError: Throwable) {
                logError(tag, "Failed to cleanup runtime command after start error", cleanupError)
            } finally {
                commandRunning.set(false)
            }
            BoardCommandResult.START_FAILED
        }
    }
}

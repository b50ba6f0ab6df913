/*
 * Runs a command's start block and reports SENT; if the block throws anything, it logs the error,
 * runs cleanup, clears the shared busy flag and returns START_FAILED instead of rethrowing.
 */
package com.syravio.temon_mainboard.core

import com.syravio.temon_mainboard.BoardLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts a runtime command without leaving the busy flag set when the start block throws.
 */
internal object RuntimeCommandGuard {
    inline fun start(
        tag: String,
        commandRunning: AtomicBoolean,
        cleanup: () -> Unit,
        logError: (String, String, Throwable?) -> Unit = BoardLog::e,
        block: () -> Unit,
    ): BoardCommandResult {
        return try {
            block()
            BoardCommandResult.SENT
        } catch (error: Throwable) {
            logError(tag, "Failed to start runtime command: ${error.message}", error)
            try {
                cleanup()
            } catch (cleanupError: Throwable) {
                logError(tag, "Failed to cleanup runtime command after start error", cleanupError)
            } finally {
                // Clearing the flag in finally keeps it reset even when cleanup throws; on success
                // the flag stays as the caller set it.
                commandRunning.set(false)
            }
            BoardCommandResult.START_FAILED
        }
    }
}

/*
 * Waits for the board's current command to finish. Then, even on failure or cancellation, it
 * resumes background commands if the session is still current and unlocks vendMutex, which the
 * caller must already hold.
 */
package com.syravio.temon_mainboard

internal class ExecuteActionCleanup(
    private val active: MainBoardController.ActiveSession,
    private val controller: MainBoardController,
) {
    suspend fun run() {
        try {
            active.board.awaitCommandCompletion()
        } finally {
            if (controller.session === active) {
                controller.setBackgroundCommandsPaused(active, false)
            }
            controller.vendMutex.unlock()
        }
    }
}

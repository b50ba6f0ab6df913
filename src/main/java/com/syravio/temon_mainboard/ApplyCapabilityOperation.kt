package com.syravio.temon_mainboard

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.BoardCommandResult

/**
 * Applies one capability's settings (a PTMP SETTINGS payload) to the active board through its
 * workflow, with the installation's environment as the base; a busy board answers COMMAND_RUNNING.
 */
fun MainBoardController.applyCapability(capability: BoardCapability, payload: JsonObject): BoardCommandResult {
    val active = session ?: return BoardCommandResult.START_FAILED
    if (!vendMutex.tryLock()) return BoardCommandResult.COMMAND_RUNNING
    return try {
        runCatching {
            active.workflow.applyCapability(active.board, capability, payload, active.installation.environment ?: JsonObject())
        }.getOrElse { error ->
            BoardLog.e("MainBoardController", "Apply capability failed", error)
            BoardCommandResult.START_FAILED
        }
    } finally {
        vendMutex.unlock()
    }
}

/*
 * Workflow that applies settings by only initializing the board runtime.
 */
package com.syravio.temon_mainboard.boards.huie_y

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.DefaultMainBoard
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

internal class HuiEYWorkflow : DefaultBoardWorkflow() {
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject
    ): BoardCommandResult {
        // The settings JSON is not read here. A board that is not a DefaultMainBoard reports
        // START_FAILED, and otherwise the result of initializeRuntime is returned.
        return (board as? DefaultMainBoard)?.initializeRuntime() ?: BoardCommandResult.START_FAILED
    }
}

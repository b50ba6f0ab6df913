/*
 * Applies settings by initializing the board runtime and then suspending until that command
 * completes, returning the first result that is not a success.
 */
package com.syravio.temon_mainboard.boards.xj112a

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.DefaultMainBoard
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

/** XJ112A 设置后初始化运行时并等待命令完成。 */
internal class Xj112aWorkflow : DefaultBoardWorkflow() {
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject,
    ): BoardCommandResult {
        // Only DefaultMainBoard exposes the runtime calls, so any other board reports
        // START_FAILED.
        val mainBoard = board as? DefaultMainBoard ?: return BoardCommandResult.START_FAILED
        val dispatch = mainBoard.initializeRuntime()
        // The wait is skipped unless the dispatch reports SENT, because otherwise there is no
        // command to wait for.
        if (dispatch != BoardCommandResult.SENT) return dispatch
        return mainBoard.awaitCommandCompletion()
    }
}

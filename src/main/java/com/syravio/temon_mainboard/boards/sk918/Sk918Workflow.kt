/*
 * Writes each group's drop detection flag to the board as a run-mode string, "8000" when true and
 * "0000" when false, without calling the base workflow's applySettings.
 */
package com.syravio.temon_mainboard.boards.sk918

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

internal class Sk918Workflow : DefaultBoardWorkflow() {
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject
    ): BoardCommandResult {
        // The group range comes from the definition's channel mapping, at least 1; the first
        // result other than SENT stops the loop, and groups written before it stay written.
        for (group in 1..definition.channelMapping.maxBoards.coerceAtLeast(1)) {
            val key = "group${group}DropDetection"
            if (!settings.has(key)) continue // 仅当配置中明确包含掉货检测时才写入下位机

            // A value Gson can't read as a boolean, such as JSON null or an object, throws here
            // and becomes INVALID_ARGUMENT.
            val value = runCatching { settings.get(key).asBoolean }.getOrNull()
                ?: return BoardCommandResult.INVALID_ARGUMENT
                
            val result = board.writeAdh815RunMode(group, if (value) "8000" else "0000")
            if (result != BoardCommandResult.SENT) return result
        }
        return BoardCommandResult.SENT
    }
}

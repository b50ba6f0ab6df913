/*
 * Workflow that keeps DefaultBoardWorkflow behaviour except applyEnvironment, which sends nothing
 * to the board and reports SENT for any config.
 */
package com.syravio.temon_mainboard.boards.zj_tcn_sd

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

internal class ZjTcnSdWorkflow : DefaultBoardWorkflow() {
    override fun applyEnvironment(
        board: MainBoard,
        config: JsonObject,
    ): BoardCommandResult = BoardCommandResult.SENT
}

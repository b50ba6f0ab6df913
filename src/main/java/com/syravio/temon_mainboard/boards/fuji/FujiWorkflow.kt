/*
 * Board workflow that starts a DefaultMainBoard's runtime and keeps that board so that later pause
 * and inbound-response toggles reach it. applySettings ignores the settings object, and release
 * clears the stored board. Vend completion is forwarded to whichever board is passed in.
 */
package com.syravio.temon_mainboard.boards.fuji

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.DefaultMainBoard
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

internal class FujiWorkflow : DefaultBoardWorkflow() {
    private var activeBoard: DefaultMainBoard? = null

    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject,
    ): BoardCommandResult? {
        // Any other MainBoard type fails the start without storing a board.
        val defaultBoard = board as? DefaultMainBoard ?: return BoardCommandResult.START_FAILED
        activeBoard = defaultBoard
        return defaultBoard.initializeRuntime()
    }

    override fun onVendFinished(board: MainBoard) {
        (board as? DefaultMainBoard)?.notifyRuntimeVendFinished()
    }

    override fun release(board: MainBoard) {
        // The board is cleared before super.release, so toggles that arrive afterwards do nothing.
        activeBoard = null
        super.release(board)
    }

    override fun setBackgroundCommandsPaused(paused: Boolean) {
        super.setBackgroundCommandsPaused(paused)
        activeBoard?.setRuntimeBackgroundCommandsPaused(paused)
    }

    /**
     * super is not called here, and with no active board this call does nothing.
     */
    override fun setInboundResponsesEnabled(enabled: Boolean) {
        activeBoard?.setRuntimeInboundResponsesEnabled(enabled)
    }
}

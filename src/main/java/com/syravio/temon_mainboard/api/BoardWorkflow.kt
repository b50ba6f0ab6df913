/*
 * Per-board-type strategy: createBoard builds a MainBoard from a definition, serial settings,
 * protocol and a PortRole-to-name function, and the other methods configure, command and tear down
 * that board. Only createBoard, applyEnvironment, execute and executeAction lack defaults.
 */
package com.syravio.temon_mainboard.api

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole

interface BoardWorkflow {
    fun createBoard(definition: BoardDefinition, boardId: String, settings: BoardSerialSettings, protocol: MainBoardProtocol, portNameOf: (PortRole) -> String): MainBoard
    /**
     * Default returns SENT without touching the board; the return type also admits null.
     */
    suspend fun applySettings(definition: BoardDefinition, board: MainBoard, settings: JsonObject): BoardCommandResult? = BoardCommandResult.SENT
    /**
     * Default ignores capability and payload and just applies the environment object.
     */
    fun applyCapability(board: MainBoard, capability: BoardCapability, payload: JsonObject, environment: JsonObject): BoardCommandResult = applyEnvironment(board, environment)
    fun applyEnvironment(board: MainBoard, config: JsonObject): BoardCommandResult
    fun environmentSnapshot(board: MainBoard): JsonObject? = null
    fun execute(board: MainBoard, command: MainBoardCommand): BoardCommandResult
    fun executeAction(board: MainBoard, action: JsonObject): BoardCommandResult
    /**
     * The vend, event, pause and inbound hooks are no-ops by default.
     */
    fun onVendFinished(board: MainBoard) {}
    fun onBoardEvent(board: MainBoard, event: BoardEvent) {}
    fun setBackgroundCommandsPaused(paused: Boolean) {}
    fun setInboundResponsesEnabled(enabled: Boolean) {}
    /**
     * An override that skips this call leaves board.release() uncalled.
     */
    fun release(board: MainBoard) { board.release() }
}

/*
 * Extends the default board workflow with EasyTouch environment handling. createBoard keeps the
 * EasyTouchProtocol so that later calls can read cabinet types, telemetry and command progress
 * from it. When the board cannot take an environment yet because no cabinet types are known,
 * applyEnvironment stores it as pending and reports DEFERRED. onBoardEvent then retries that
 * config on each event until a write returns SENT.
 */
package com.syravio.temon_mainboard.boards.easy_touch

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchProtocol
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

internal class EasyTouchWorkflow : DefaultBoardWorkflow() {
    /**
     * Volatile, so a config stored by applyEnvironment is seen by onBoardEvent whichever thread
     * calls it.
     */
    @Volatile
    private var pendingEnvironment: EasyTouchEnvironmentConfig? = null
    /**
     * Stays null until createBoard runs; until then snapshots are null and deferral treats cabinet
     * types as unknown.
     */
    private var protocol: EasyTouchProtocol? = null
    private val gson = Gson()

    override fun applyEnvironment(board: MainBoard, config: JsonObject): BoardCommandResult {
        val parsed = runCatching {
            Gson().fromJson(config, EasyTouchEnvironmentConfig::class.java)
        }.getOrNull() ?: return BoardCommandResult.INVALID_ARGUMENT
        val result = board.writeEasyTouchEnvironmentConfig(parsed)
        // UNSUPPORTED is deferred only while no cabinet types are known; once they are known it is
        // returned as is and any older pending config is kept.
        if (result == BoardCommandResult.UNSUPPORTED) {
            val cabinetTypes = protocol?.currentCabinetTypes()
            // Cabinet types are not known yet; keep the config until the board reports them.
            if (cabinetTypes.isNullOrEmpty()) {
                pendingEnvironment = parsed
                return BoardCommandResult.DEFERRED
            }
        }
        // Any result other than SENT leaves an earlier pending config in place.
        if (result == BoardCommandResult.SENT) pendingEnvironment = null
        return result
    }

    override fun createBoard(
        definition: BoardDefinition,
        port: String,
        serial: BoardSerialSettings,
        protocol: MainBoardProtocol,
        portResolver: (PortRole) -> String,
    ): MainBoard {
        // The cast throws if the definition's protocol is not an EasyTouchProtocol.
        this.protocol = protocol as EasyTouchProtocol
        return super.createBoard(definition, port, serial, protocol, portResolver)
    }

    override fun environmentSnapshot(board: MainBoard): JsonObject? {
        val protocol = protocol ?: return null
        return JsonObject().apply {
            add("cabinetTypes", gson.toJsonTree(protocol.currentCabinetTypes()))
            add("telemetry", gson.toJsonTree(protocol.currentTelemetry()))
            add("commandProgress", gson.toJsonTree(protocol.sessionState.commandProgress()))
        }
    }

    override fun onBoardEvent(board: MainBoard, event: BoardEvent) {
        super.onBoardEvent(board, event)
        // The default handling in super always runs first; the pending config is retried only when
        // background commands are allowed and the cabinet types are known.
        if (!backgroundCommandsAllowed()) return
        val pending = pendingEnvironment ?: return
        val cabinetTypes = protocol?.currentCabinetTypes()
        if (cabinetTypes.isNullOrEmpty()) return
        // Pending is cleared only on SENT, so a failed write is tried again on the next event.
        if (board.writeEasyTouchEnvironmentConfig(pending) == BoardCommandResult.SENT) {
            pendingEnvironment = null
        }
    }
}

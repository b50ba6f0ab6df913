/*
 * Keeps the protocol built for the board and passes it each received frame as hex text.
 * createBoard must run first; until then, frames are not forwarded and the snapshot is empty.
 * Environment writes parse an Aucma config and send prices, then inventories.
 */
package com.syravio.temon_mainboard.boards.aucma_jpgk

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.boards.aucma.AucmaEnvironment
import com.syravio.temon_mainboard.boards.aucma_jpgk.protocol.AucmaJpgkProtocol
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.ChannelInventory
import com.syravio.temon_mainboard.core.ChannelPrice
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

internal class AucmaJpgkWorkflow : DefaultBoardWorkflow() {
    /**
     * Set only in createBoard and read by onBoardEvent and environmentSnapshot.
     */
    private var protocol: AucmaJpgkProtocol? = null
    private val gson = Gson()

    /**
     * Sends no command and reports SENT, because settings reach the board through the protocol
     * built from them.
     */
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject,
    ): BoardCommandResult = BoardCommandResult.SENT

    override fun createBoard(
        definition: BoardDefinition,
        port: String,
        serial: BoardSerialSettings,
        protocol: MainBoardProtocol,
        portResolver: (PortRole) -> String,
    ): MainBoard {
        // The cast throws if any other protocol type is passed.
        this.protocol = protocol as AucmaJpgkProtocol
        return super.createBoard(definition, port, serial, protocol, portResolver)
    }

    override fun onBoardEvent(board: MainBoard, event: BoardEvent) {
        if (event is BoardEvent.FrameReceived) {
            // Upper-case hex of the received frame, no separators.
            val hex = event.frame.bytes.joinToString("") {
                "%02X".format(it.toInt() and 0xff)
            }
            // For example, bytes 0x0A and 0xFF become "0AFF". The mask stops negative bytes from
            // printing sign-extended.
            protocol?.acceptStatus(hex)
        }
        // The protocol sees the frame before the default handling runs.
        super.onBoardEvent(board, event)
    }

    override fun applyEnvironment(board: MainBoard, config: JsonObject): BoardCommandResult {
        // A config that Gson cannot parse returns INVALID_ARGUMENT before any command is sent.
        val environment = runCatching { gson.fromJson(config, AucmaEnvironment::class.java) }.getOrNull()
            ?.sanitized() ?: return BoardCommandResult.INVALID_ARGUMENT
        if (environment.prices.isNotEmpty()) {
            val result = execute(
                board,
                MainBoardCommand.WriteChannelPrices(
                    environment.prices.map { ChannelPrice(it.channel, it.value) },
                ),
            )
            // A failed price write returns here, so inventories are not written.
            if (result != BoardCommandResult.SENT) return result
        }
        if (environment.inventories.isNotEmpty()) {
            return execute(
                board,
                MainBoardCommand.WriteChannelInventories(
                    environment.inventories.map { ChannelInventory(it.channel, it.value) },
                ),
            )
        }
        // Reached when both lists are empty, so SENT is returned without sending a command.
        return BoardCommandResult.SENT
    }

    override fun environmentSnapshot(board: MainBoard): JsonObject? {
        // Before createBoard, this returns an empty object rather than null.
        val snapshot = protocol?.currentSnapshot() ?: return JsonObject()
        return JsonObject().apply {
            add("device", gson.toJsonTree(snapshot))
        }
    }
}

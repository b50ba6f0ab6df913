/*
 * Extends the default board workflow so an environment config can wait until the board reports its
 * cabinet types. createBoard records the protocol, which applyEnvironment, environmentSnapshot and
 * onBoardEvent then read. A config that the board answers with UNSUPPORTED before cabinet types
 * are known is held in pending. It is retried on later board events and cleared once a write
 * returns SENT.
 */
package com.syravio.temon_mainboard.boards.easy_touch_v2

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.boards.easy_touch_v2.protocol.EasyTouchV2Protocol
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

internal class Workflow : DefaultBoardWorkflow() {
  private val gson = Gson()
  /**
   * Holds at most one deferred config, and a newer deferral replaces it.
   */
  private var pending: EasyTouchEnvironmentConfig? = null
  private var protocol: EasyTouchV2Protocol? = null

  override fun createBoard(
    definition: BoardDefinition,
    port: String,
    serial: BoardSerialSettings,
    protocol: MainBoardProtocol,
    portResolver: (PortRole) -> String,
  ): MainBoard {
    this.protocol = protocol as EasyTouchV2Protocol
    return super.createBoard(definition, port, serial, protocol, portResolver)
  }

  override fun applyEnvironment(board: MainBoard, config: JsonObject): BoardCommandResult {
    val typed = runCatching { gson.fromJson(config, EasyTouchEnvironmentConfig::class.java) }.getOrNull() ?: return BoardCommandResult.INVALID_ARGUMENT
    // Unparseable JSON and a null sanitized result both give INVALID_ARGUMENT without writing to
    // the board.
    val clean = typed.sanitized() ?: return BoardCommandResult.INVALID_ARGUMENT
    val result = board.writeEasyTouchEnvironmentConfig(clean)
    // Until the board has reported its cabinet types the config is kept and sent on a later event.
    if (result == BoardCommandResult.UNSUPPORTED && protocol?.currentCabinetTypes().isNullOrEmpty()) {
      // A null protocol, meaning createBoard has not run, also counts as having no cabinet types,
      // so an UNSUPPORTED result defers.
      pending = clean
      return BoardCommandResult.DEFERRED
    }
    // Any result other than SENT leaves an earlier pending config in place for the next event.
    if (result == BoardCommandResult.SENT) pending = null
    return result
  }

  override fun environmentSnapshot(board: MainBoard): JsonObject? {
    // Null until createBoard has run.
    val current = protocol ?: return null
    return JsonObject().apply {
      add("cabinetTypes", gson.toJsonTree(current.currentCabinetTypes()))
      add("banks", gson.toJsonTree(current.state.banks()))
      add("telemetry", gson.toJsonTree(current.currentTelemetry()))
      add("commandProgress", gson.toJsonTree(current.state.progress()))
    }
  }

  override fun onBoardEvent(board: MainBoard, event: BoardEvent) {
    super.onBoardEvent(board, event)
    val target = pending ?: return
    // super runs first. The retry waits until background commands are allowed and cabinet types
    // are known, and a result other than SENT keeps pending for the next event.
    if (!backgroundCommandsAllowed() || protocol?.currentCabinetTypes().isNullOrEmpty()) return
    if (board.writeEasyTouchEnvironmentConfig(target) == BoardCommandResult.SENT) pending = null
  }
}

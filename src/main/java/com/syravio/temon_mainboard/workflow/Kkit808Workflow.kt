/*
 * Applies run-mode settings bank by bank. Each bank resolves vend settings from its first test
 * channel, and only non-zero run modes are collected. They are written in one call, and the method
 * then suspends until the board's callback reports the outcome. Cancellation during the wait stops
 * the board's active command before the exception is rethrown.
 */
package com.syravio.temon_mainboard.workflow

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoard

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

internal class Kkit808Workflow : DefaultBoardWorkflow() {
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject,
    ): BoardCommandResult {
        val normalized = buildMap<Int, Int> {
            // maxBoards of zero or less still checks bank 1, since coerceAtLeast(1) turns 0 into
            // the range 1..1.
            for (bankId in 1..definition.channelMapping.maxBoards.coerceAtLeast(1)) {
                val channels = definition.channelMapping.testChannelsForBank(bankId).firstOrNull()
                    ?: return BoardCommandResult.INVALID_ARGUMENT
                val settingsResolution = definition.vendSettingsResolver(settings, channels.toString())
                if (!settingsResolution.isSuccess) return BoardCommandResult.INVALID_ARGUMENT
                val vendSettings = settingsResolution.value ?: return BoardCommandResult.INVALID_ARGUMENT
                val runMode = vendSettings.runMode
                // Banks with run mode 0 keep their current configuration.
                if (runMode != 0) this[bankId] = runMode
            }
        }
        // If every bank resolves to run mode 0, nothing is written and SENT is returned.
        if (normalized.isEmpty()) return BoardCommandResult.SENT
        val completion = CompletableDeferred<BoardCommandResult>()
        val sendResult = board.writeRunModeConfig(normalized) { completion.complete(it) }
        // A write that is not accepted returns its result at once, without waiting on the
        // callback.
        if (sendResult != BoardCommandResult.SENT) return sendResult
        return try {
            completion.await()
        } catch (cause: CancellationException) {
            board.cancelActiveCommand()
            throw cause
        }
    }
}

/*
 * Writes the run mode of every active bank, taking the bank count from the settings and each mode
 * from the vend settings of the bank's first test channel. It then suspends until the board's
 * callback delivers a result, and cancels the active command if the wait is cancelled.
 */
package com.syravio.temon_mainboard.workflow

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoard

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

internal class XjSmartWorkflow : DefaultBoardWorkflow() {
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject,
    ): BoardCommandResult {
        val normalized = buildMap<Int, Int> {
            // A count of zero or less gives an empty range, and the empty map is still written.
            for (bankId in 1..definition.activeBoardCount(settings)) {
                val channels = definition.channelMapping.testChannelsForBank(bankId).firstOrNull()
                    ?: return BoardCommandResult.INVALID_ARGUMENT
                val settingsResolution = definition.vendSettingsResolver(settings, channels.toString())
                if (!settingsResolution.isSuccess) return BoardCommandResult.INVALID_ARGUMENT
                // Run mode 0 is written too. buildMap is inline, so these returns end
                // applySettings and one unresolved bank aborts the write.
                this[bankId] = (settingsResolution.value ?: return BoardCommandResult.INVALID_ARGUMENT).runMode
            }
        }
        val completion = CompletableDeferred<BoardCommandResult>()
        val sendResult = board.writeRunModeConfig(normalized) { completion.complete(it) }
        if (sendResult != BoardCommandResult.SENT) return sendResult
        return try {
            completion.await()
        } catch (cause: CancellationException) {
            board.cancelActiveCommand()
            throw cause
        }
    }
}

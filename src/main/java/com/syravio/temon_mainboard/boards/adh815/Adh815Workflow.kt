/*
 * Writes the ADH815 motor configuration one bank at a time, for each bank up to
 * channelMapping.maxBoards. For each bank it takes the bank's first test channel, resolves the
 * vend settings for that channel, and sends four config items in a fixed order through
 * board.writeAdh815Config. The first failure ends the whole pass and its result is returned, so
 * the remaining items and banks are not written.
 */
package com.syravio.temon_mainboard.boards.adh815

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.Adh815ConfigItem
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

/**
 * ADH815 工作流。
 */
internal class Adh815Workflow : DefaultBoardWorkflow() {
    /**
     * 按 bank 解析设置，并逐项写入 ADH815 电机配置。
     */
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject,
    ): BoardCommandResult {
        // At least one bank is processed, even when maxBoards is zero or negative.
        val maxBanks = definition.channelMapping.maxBoards.coerceAtLeast(1)
        for (bank in 1..maxBanks) {
            // A bank that has no test channel stops the pass with INVALID_ARGUMENT.
            val channelNo = definition.channelMapping.testChannelsForBank(bank).firstOrNull()
                ?.toString()
                ?: return BoardCommandResult.INVALID_ARGUMENT
            val resolved = definition.vendSettingsResolver(settings, channelNo)
            if (!resolved.isSuccess) return BoardCommandResult.INVALID_ARGUMENT
            val config = resolved.value?.adh815Config ?: return BoardCommandResult.INVALID_ARGUMENT
            listOf(
                Adh815ConfigItem.RUN_MODE to config.runMode,
                Adh815ConfigItem.TWO_WIRE_MOTOR_THRESHOLD to config.motorThresholdScale,
                Adh815ConfigItem.LINE_SEQUENCE to config.lineSequence,
                Adh815ConfigItem.POSITIVE_NEGATIVE to config.positiveNegative,
            ).forEach { (item, value) ->
                val result = board.writeAdh815Config(
                    bank,
                    item,
                    value,
                )
                // Any result other than SENT is returned at once, and banks written before this
                // point keep their new settings.
                if (result != BoardCommandResult.SENT) return result
            }
        }
        return BoardCommandResult.SENT
    }
}

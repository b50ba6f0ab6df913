/*
 * Extends the default workflow for ADH814E. applySettings checks the motor threshold and writes it
 * to the main board and each enabled deputy, one address at a time. onBoardEvent filters cabinet
 * temperature readings before the default handling runs.
 */
package com.syravio.temon_mainboard.boards.adh814e

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.core.Adh815ConfigItem
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

internal class Adh814eWorkflow : DefaultBoardWorkflow() {
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject
    ): BoardCommandResult {
        val threshold = settings.get(Adh814eDefinition.MOTOR_THRESHOLD)?.asInt ?: 10
        // The check runs before any write, so an out-of-range value leaves every board untouched.
        if (threshold !in 1..99) return BoardCommandResult.INVALID_ARGUMENT

        // Main board is address 1, deputy boards follow at 2..4
        val addresses = mutableListOf(1)
        if (settings.get(Adh814eDefinition.DEPUTY_BOARD_1_ENABLED)?.asBoolean == true) {
            addresses += 2
        }
        if (settings.get(Adh814eDefinition.DEPUTY_BOARD_2_ENABLED)?.asBoolean == true) {
            addresses += 3
        }
        if (settings.get(Adh814eDefinition.DEPUTY_BOARD_3_ENABLED)?.asBoolean == true) {
            addresses += 4
        }

        // Writes go in ascending order and stop at the first result other than SENT. With deputies
        // 1 and 3 on, the list is [1, 2, 4]; if address 2 fails, address 1 has already been
        // written and address 4 is skipped.
        addresses.forEach { address ->
            val result = board.writeAdh815Config(
                address,
                Adh815ConfigItem.TWO_WIRE_MOTOR_THRESHOLD,
                threshold
            )
            if (result != BoardCommandResult.SENT) return result
        }
        return BoardCommandResult.SENT
    }

    override fun onBoardEvent(board: MainBoard, event: BoardEvent) {
        // Non-temperature events and readings with no cabinet value give null and are passed on.
        // For a fractional reading, toInt truncates: -40.5 becomes -40 and is dropped.
        val temperaturePhase = (event as? BoardEvent.TemperatureReceived)
            ?.temperature
            ?.cabinetTemp
            ?.toInt()
        // Readings at or below the sensor floor are treated as invalid and dropped
        if (temperaturePhase == null || temperaturePhase > INVALID_TEMPERATURE) {
            super.onBoardEvent(board, event)
        }
    }
}

private const val INVALID_TEMPERATURE = -40

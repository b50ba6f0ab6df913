/*
 * For each config slot, reads an integer id, checks the settings JSON for that id, then writes
 * four motor settings to the board. The first failure ends the run and its status is returned.
 */
package unnamed

import com.google.gson.JsonObject

class SettingsApplier : CommandHandler() {

    override suspend fun applySettings(
        definition: BoardDefinition,
        board: VendingBoard,
        settings: JsonObject
    ): SendStatus {
        for (i in 1..ImageSizing.atLeast(definition.config.size, 1)) {
            // A config entry that is not an integer ends the whole call with INVALID_ARGUMENT.
            val j = definition.config.itemAt(i).asIntOrNull() ?: return SendStatus.INVALID_ARGUMENT
            val r = definition.validator(settings, j.toString())
            if (!r.isValid) {
                return SendStatus.INVALID_ARGUMENT
            }
            val motor = r.value?.settings ?: return SendStatus.INVALID_ARGUMENT
            for ((setting, value) in listOf(
                    MotorSetting.RUN_MODE to motor.runMode,
                    MotorSetting.TWO_WIRE_MOTOR_THRESHOLD to motor.twoWireMotorThreshold,
                    MotorSetting.LINE_SEQUENCE to motor.lineSequence,
                    MotorSetting.POSITIVE_NEGATIVE to motor.positiveNegative
                )) {
                // The loop position i, not the config id j, is the slot passed to the board.
                val r1 = board.setMotor(i, setting, value)
                // Any status other than SENT stops the remaining settings and slots. Writes
                // already sent are not undone here.
                if (r1 != SendStatus.SENT) return r1
            }
        }

        return SendStatus.SENT
    }
}

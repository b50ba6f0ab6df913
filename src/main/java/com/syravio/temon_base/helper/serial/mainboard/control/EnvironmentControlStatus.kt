/*
 * Pairs a board command result with an optional message. Factory shortcuts build a SENT status
 * without a message and an UNSUPPORTED status with an optional message.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult

data class EnvironmentControlStatus(
    val result: BoardCommandResult,
    val message: String? = null
) {
    companion object {
        fun sent(): EnvironmentControlStatus = EnvironmentControlStatus(BoardCommandResult.SENT)

        fun unsupported(message: String? = null): EnvironmentControlStatus {
            return EnvironmentControlStatus(BoardCommandResult.UNSUPPORTED, message)
        }
    }
}

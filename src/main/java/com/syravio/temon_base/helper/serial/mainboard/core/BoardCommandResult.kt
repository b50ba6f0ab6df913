/*
 * Outcomes an executor reports after trying to run a command plan.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class BoardCommandResult {
    SENT,
    UNSUPPORTED,
    SDK_REQUIRED,
    INVALID_ARGUMENT,
    START_FAILED,
    COMMAND_RUNNING,
}

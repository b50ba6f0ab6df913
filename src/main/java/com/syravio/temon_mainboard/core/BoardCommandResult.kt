/*
 * Outcomes an executor reports after accepting, deferring or rejecting a command.
 */
package com.syravio.temon_mainboard.core

enum class BoardCommandResult {
    SENT,
    DEFERRED,
    UNSUPPORTED,
    SDK_REQUIRED,
    INVALID_ARGUMENT,
    START_FAILED,
    COMMAND_RUNNING
}

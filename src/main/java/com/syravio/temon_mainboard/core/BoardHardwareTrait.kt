/*
 * Named hardware and protocol characteristics a board may have; the enum carries no data or
 * behavior.
 */
package com.syravio.temon_mainboard.core

enum class BoardHardwareTrait {
    MULTI_PORT_DRIVER,
    SDK_MANAGED,
    TRACK_LOCK_SPLIT,
    POLL_DRIVEN,
    HANDSHAKE_DRIVEN,
    WRAPPED_FRAME,
    ENCRYPTED_PROTOCOL,
    RUN_MODE_AWARE,
    M102_CONFIG_AWARE,
    ADH815_CONFIG_AWARE,
    DROP_DETECTION_AWARE,
    REVERSE_WIRING_AWARE,
    EXTENSION_BOARD_CAPABLE,
}

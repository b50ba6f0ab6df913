/*
 * Declares nine send modes as plain enum constants with no data.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class SendMode {
    DIRECT,
    DIRECT_SEQUENCE,
    REPEATED,
    HANDSHAKE_THEN_COMMAND,
    QUEUED_POLLING,
    ADDRESSED,
    PORT_SELECTED,
    RAW_ASCII,
    WRAPPED
}

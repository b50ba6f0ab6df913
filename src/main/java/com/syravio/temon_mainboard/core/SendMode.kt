package com.syravio.temon_mainboard.core

/** Send strategy used for a board command. */
enum class SendMode {
    /**
     * Declaration order sets each constant's ordinal and compareTo order.
     */
    DIRECT,
    DIRECT_SEQUENCE,
    REPEATED,
    HANDSHAKE_THEN_COMMAND,
    QUEUED_POLLING,
    ADDRESSED,
    PORT_SELECTED,
    RAW_ASCII,
    WRAPPED,
}

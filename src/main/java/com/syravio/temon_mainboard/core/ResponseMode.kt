package com.syravio.temon_mainboard.core

/** Response strategy the runtime should use for a board command. */
enum class ResponseMode {
    /**
     * Declaration order sets each constant's ordinal and compareTo order.
     */
    NONE,
    ACK,
    POLL_UNTIL_COMPLETE,
    STREAM_STATE,
}

package com.syravio.temon_mainboard.core

/** Logical role of a board port. */
enum class PortRole {
    /**
     * Declaration order sets each constant's ordinal and compareTo order.
     */
    MAIN,
    SECONDARY,
    TERTIARY,
    CUSTOM,
}

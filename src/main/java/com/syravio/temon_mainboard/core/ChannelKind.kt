package com.syravio.temon_mainboard.core

/** Channel type: track or lock. */
enum class ChannelKind {
    TRACK,
    LOCK
}

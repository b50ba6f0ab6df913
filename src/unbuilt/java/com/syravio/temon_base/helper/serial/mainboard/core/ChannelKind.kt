/*
 * Distinguishes two channel kinds, TRACK and LOCK, without attached behavior.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class ChannelKind {
    TRACK,
    LOCK,
}

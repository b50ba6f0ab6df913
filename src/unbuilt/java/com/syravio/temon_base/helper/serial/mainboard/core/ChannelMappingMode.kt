/*
 * Enumerates seven channel mapping modes; the enum itself carries no behavior.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class ChannelMappingMode {
    SINGLE_BOARD,
    ZERO_BASED_SINGLE_BOARD,
    MULTI_ADDRESS,
    ADDRESS_PREFIX,
    MULTI_PORT_BANK,
    TRACK_OR_LOCK,
    SDK_MANAGED,
}

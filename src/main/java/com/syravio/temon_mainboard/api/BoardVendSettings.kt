/*
 * Immutable bundle of vend and wiring options, carrying one hardware config for each of the M102,
 * ADH815 and TCN board families.
 */
package com.syravio.temon_mainboard.api

import com.syravio.temon_mainboard.core.Adh815HardwareConfig
import com.syravio.temon_mainboard.core.M102HardwareConfig
import com.syravio.temon_mainboard.core.TcnHardwareConfig

/**
 * Every field has a default, so BoardVendSettings() is a complete value; targetBoardAddress is the
 * only numeric field defaulting to 1.
 */
data class BoardVendSettings(
    val chType: Int = 0,
    val lightType: Int = 0,
    val runMode: Int = 0,
    val reverseWiring: Boolean = false,
    val pickupLockEnabled: Boolean = false,
    val pickupLockSwitchIndex: Int = 0,
    val boardCapacity: Int = 0,
    val m102Config: M102HardwareConfig = M102HardwareConfig(),
    val adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
    val tcnConfig: TcnHardwareConfig = TcnHardwareConfig(),
    val targetBoardAddress: Int = 1,
    val targetLockNo: Int = 0
)

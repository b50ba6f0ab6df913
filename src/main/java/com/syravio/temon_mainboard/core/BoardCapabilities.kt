/*
 * Flags for which board features are available; by default only vending and the device door are
 * enabled.
 */
package com.syravio.temon_mainboard.core

data class BoardCapabilities(
    val vend: Boolean = true,
    val deviceDoor: Boolean = true,
    val switchOutput: Boolean = false,
    val pickupLock: Boolean = false,
    val lightControl: Boolean = false,
    val onboardTemp: Boolean = false,
    val onboardTempConfig: Boolean = false,
    val restart: Boolean = false
)

/*
 * Flags which board features are usable. By default only vending and the device door are enabled,
 * and every other capability is off.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class BoardCapabilities(
    val vend: Boolean = true,
    val deviceDoor: Boolean = true,
    val switchOutput: Boolean = false,
    val pickupLock: Boolean = false,
    /** 灯光控制能力。 */
    val lightControl: Boolean = false,
    val onboardTemp: Boolean = false,
    /** 板载温控能力与板载温度是两条能力边界：可显示温度不代表能回写温控参数。 */
    val onboardTempConfig: Boolean = false,
    val restart: Boolean = false,
)

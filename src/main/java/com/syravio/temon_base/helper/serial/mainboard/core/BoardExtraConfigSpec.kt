/*
 * Describes which optional cabinet environment settings a host board offers: temperature mode,
 * light mode, humidity, runtime policy and the highest cabinet address. With the default
 * constructor everything is unsupported and maxCabinetAddress is 0. The companion factories build
 * fixed profiles for particular board types.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig

/**
 * 宿主层“附加舱环境配置”能力声明。
 */
data class BoardExtraConfigSpec(
    val temperature: TemperatureSettingSpec = TemperatureSettingSpec.UNSUPPORTED,
    val light: LightSettingSpec = LightSettingSpec.UNSUPPORTED,
    val maxCabinetAddress: Int = 0,
    val supportsHumidity: Boolean = false,
    val supportsRuntimePolicy: Boolean = false
) {
    /**
     * maxCabinetAddress does not count here, so a spec with only a non-zero address still reports
     * no capability.
     */
    val hasAnyCapability: Boolean
        get() = temperature != TemperatureSettingSpec.UNSUPPORTED ||
            light != LightSettingSpec.UNSUPPORTED ||
            supportsHumidity ||
            supportsRuntimePolicy

    companion object {
        fun unsupported(): BoardExtraConfigSpec = BoardExtraConfigSpec()

        /**
         * This is the only factory that sets supportsRuntimePolicy, and the only one that turns on
         * humidity by default.
         */
        fun activeRelayThermostat(
            maxCabinetAddress: Int = 3,
            supportsHumidity: Boolean = true
        ): BoardExtraConfigSpec = BoardExtraConfigSpec(
            temperature = TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT,
            light = LightSettingSpec.RELAY_CABINET_LIGHT,
            maxCabinetAddress = maxCabinetAddress,
            supportsHumidity = supportsHumidity,
            supportsRuntimePolicy = true
        )

        /**
         * The cabinet limit follows the length of CABINET_TYPE_ORDER. Light and humidity stay
         * unsupported.
         */
        fun easyTouchSystemConfig(): BoardExtraConfigSpec = BoardExtraConfigSpec(
            temperature = TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG,
            maxCabinetAddress = EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.size
        )

        /**
         * Light is off unless the caller passes a mode, and humidity and runtime policy are always
         * off.
         */
        fun onboardTempConfig(
            maxCabinetAddress: Int = 3,
            light: LightSettingSpec = LightSettingSpec.UNSUPPORTED
        ): BoardExtraConfigSpec = BoardExtraConfigSpec(
            temperature = TemperatureSettingSpec.ONBOARD_TEMP_CONFIG,
            light = light,
            maxCabinetAddress = maxCabinetAddress
        )
    }
}

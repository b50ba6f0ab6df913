/*
 * Describes which extra configuration features a board offers: temperature and light setting
 * modes, an upper cabinet address, flags for humidity, runtime policy, heating, glass heating and
 * schedule groups, and an optional thermostat hysteresis. Companion factories build preset
 * combinations. Defaults leave everything unsupported except the heating and glass heating flags,
 * which default to true.
 */
package com.syravio.temon_mainboard.core

data class BoardExtraConfigSpec(
    val temperature: TemperatureSettingSpec = TemperatureSettingSpec.UNSUPPORTED,
    val light: LightSettingSpec = LightSettingSpec.UNSUPPORTED,
    val maxCabinetAddress: Int = 0,
    val supportsHumidity: Boolean = false,
    val supportsRuntimePolicy: Boolean = false,
    val supportsHeating: Boolean = true,
    val supportsGlassHeating: Boolean = true,
    val thermostatHysteresisTemp: Int? = null,
    val supportsScheduleGroups: Boolean = false,
) {
    /**
     * Only temperature, light, humidity and runtime policy count here, so a spec with just
     * supportsScheduleGroups = true still reports false.
     */
    val hasAnyCapability: Boolean
        get() = temperature != TemperatureSettingSpec.UNSUPPORTED ||
            light != LightSettingSpec.UNSUPPORTED ||
            supportsHumidity ||
            supportsRuntimePolicy

    companion object {
        /**
         * All defaults, so supportsHeating and supportsGlassHeating stay true even though
         * hasAnyCapability is false.
         */
        fun unsupported(): BoardExtraConfigSpec = BoardExtraConfigSpec()

        fun activeRelayThermostat(
            maxCabinetAddress: Int = 3,
            supportsHumidity: Boolean = true,
            supportsHeating: Boolean = true,
            supportsGlassHeating: Boolean = true,
            thermostatHysteresisTemp: Int? = null,
            supportsScheduleGroups: Boolean = false,
        ): BoardExtraConfigSpec {
            // supportsRuntimePolicy is fixed to true whatever the arguments, so hasAnyCapability
            // is always true for this preset.
            return BoardExtraConfigSpec(
                temperature = TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT,
                light = LightSettingSpec.RELAY_CABINET_LIGHT,
                maxCabinetAddress = maxCabinetAddress,
                supportsHumidity = supportsHumidity,
                supportsRuntimePolicy = true,
                supportsHeating = supportsHeating,
                supportsGlassHeating = supportsGlassHeating,
                thermostatHysteresisTemp = thermostatHysteresisTemp,
                supportsScheduleGroups = supportsScheduleGroups,
            )
        }

        fun easyTouchSystemConfig(): BoardExtraConfigSpec {
            // The cabinet limit equals the number of entries in CABINET_TYPE_ORDER, and humidity
            // and runtime policy keep their false defaults.
            return BoardExtraConfigSpec(
                temperature = TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG,
                light = LightSettingSpec.EASY_TOUCH_SYSTEM_CONFIG,
                maxCabinetAddress = EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.size,
            )
        }

        fun onboardTempConfig(
            maxCabinetAddress: Int = 3,
            light: LightSettingSpec = LightSettingSpec.UNSUPPORTED,
        ): BoardExtraConfigSpec {
            // Only temperature, light and maxCabinetAddress are set, and every other field keeps
            // the class default.
            return BoardExtraConfigSpec(
                temperature = TemperatureSettingSpec.ONBOARD_TEMP_CONFIG,
                light = light,
                maxCabinetAddress = maxCabinetAddress,
            )
        }
    }
}

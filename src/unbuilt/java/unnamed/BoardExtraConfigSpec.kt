/*
 * Describes which extra board features are supported, with preset factories. Every field defaults
 * to unsupported, zero or false, so defaultConfig reports no feature.
 */
package unnamed

data class BoardExtraConfigSpec(
    val temperature: TempControlMode = TempControlMode.UNSUPPORTED,
    val light: BoardType2 = BoardType2.UNSUPPORTED,
    val maxCabinetAddress: Int = 0,
    val supportsHumidity: Boolean = false,
    val supportsRuntimePolicy: Boolean = false
) {
    /**
     * maxCabinetAddress is ignored here, so a spec that sets only a cabinet address still reports
     * false.
     */
    val hasAnyFeature: Boolean get() {
        return temperature != TempControlMode.UNSUPPORTED ||
            light != BoardType2.UNSUPPORTED ||
            supportsHumidity ||
            supportsRuntimePolicy
    }

    companion object {
        /**
         * Only temperature is set. maxCabinetAddress equals the number of entries from
         * Query2.all(), and light stays unsupported.
         */
        fun forEasyTouch(): BoardExtraConfigSpec = BoardExtraConfigSpec(
            temperature = TempControlMode.EASY_TOUCH_SYSTEM_CONFIG,
            maxCabinetAddress = Query2.all().size
        )

        /**
         * Relay preset: by default it has three cabinet addresses and humidity, and the runtime
         * policy is always on.
         */
        fun ofRelayThermostat(maxCabinetAddress: Int = 3, supportsHumidity: Boolean = true): BoardExtraConfigSpec =
            BoardExtraConfigSpec(
                temperature = TempControlMode.ACTIVE_RELAY_THERMOSTAT,
                light = BoardType2.RELAY_CABINET_LIGHT,
                maxCabinetAddress = maxCabinetAddress,
                supportsHumidity = supportsHumidity,
                supportsRuntimePolicy = true
            )

        /**
         * Humidity and runtime policy stay false in this preset.
         */
        fun forOnboardTemp(maxCabinetAddress: Int, light: BoardType2): BoardExtraConfigSpec =
            BoardExtraConfigSpec(
                temperature = TempControlMode.ONBOARD_TEMP_CONFIG,
                light = light,
                maxCabinetAddress = maxCabinetAddress
            )

        fun defaultConfig(): BoardExtraConfigSpec = BoardExtraConfigSpec()
    }
}

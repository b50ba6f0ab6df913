/*
 * Describes which hardware settings a board profile supports and cleans raw setting values against
 * that support. A profile yields its flags through hardwareOptions(), and sanitize passes each raw
 * value through a private helper that first checks the matching flag and then limits the value.
 * The result is a Sanitized bundle where unsupported integers are 0 and unsupported configs are
 * default-constructed. The flags are immutable, so sanitize can be called any number of times with
 * the same outcome for the same input.
 */
package com.syravio.temon_mainboard.core

fun BoardProfile.hardwareOptions(): BoardHardwareOptions = commandOptions

data class BoardHardwareOptions(
    val channelType: Boolean,
    val lightType: Boolean,
    val dcLock: Boolean,
    val runMode: Boolean,
    val reverseWiring: Boolean,
    val boardCapacity: Boolean,
    val m102Config: Boolean = false,
    val m102Encryption: Boolean = false,
    val m102MicroSwitchDelay: Boolean = false,
    val adh815Config: Boolean = false,
    val tcnConfig: Boolean = false,
    val lightTypeMode: LightTypeMode = LightTypeMode.LIGHT_CURTAIN,
) {
    data class Sanitized(
        val chType: Int,
        val lightType: Int,
        val dcLock: Int,
        val runMode: Int,
        val reverseWiring: Int,
        val m102MicroSwitchDelay: Int,
        val m102Config: M102HardwareConfig,
        val adh815Config: Adh815HardwareConfig,
        val tcnConfig: TcnHardwareConfig,
    )

    /**
     * A channel, DC lock or reverse-wiring value passes through unchanged when its flag is set and
     * becomes 0 otherwise, e.g. chType 3 with channelType false gives 0.
     */
    fun sanitize(
        chType: Int,
        lightType: Int,
        dcLock: Int,
        runMode: Int,
        reverseWiring: Int,
        m102MicroSwitchDelay: Int = DEFAULT_M102_MICRO_SWITCH_DELAY,
        m102Config: M102HardwareConfig? = null,
        adh815Config: Adh815HardwareConfig? = null,
        tcnConfig: TcnHardwareConfig? = null,
    ): Sanitized {
        val sanitizedRunMode = sanitizeRunMode(runMode)
        return Sanitized(
            chType = if (channelType) chType else 0,
            lightType = sanitizeLightType(lightType),
            dcLock = if (this.dcLock) dcLock else 0,
            runMode = sanitizedRunMode,
            reverseWiring = if (this.reverseWiring) reverseWiring else 0,
            m102MicroSwitchDelay = sanitizeM102MicroSwitchDelay(m102MicroSwitchDelay),
            m102Config = sanitizeM102Config(m102Config),
            adh815Config = sanitizeAdh815Config(adh815Config),
            tcnConfig = sanitizeTcnConfig(tcnConfig),
        )
    }

    /**
     * The accepted range depends on lightTypeMode: in LIGHT_CURTAIN, 2 stays 2 but 3 becomes 0; in
     * DROP_DETECTION, 2 becomes 0.
     */
    private fun sanitizeLightType(value: Int): Int {
        if (!lightType) return 0
        return when (lightTypeMode) {
            LightTypeMode.LIGHT_WORK_MODE,
            LightTypeMode.LIGHT_CURTAIN,
            -> value.takeIf { it in 0..2 } ?: 0
            // Drop detection is only on/off: anything but 1 means off
            LightTypeMode.DROP_DETECTION -> value.takeIf { it == 1 } ?: 0
        }
    }

    private fun sanitizeRunMode(value: Int): Int {
        if (!runMode) return 0
        // The range check applies only when the m102MicroSwitchDelay flag is set, so 15 becomes 0
        // with that flag and stays 15 without it.
        return if (m102MicroSwitchDelay) value.takeIf { it in M102_RUN_MODE_RANGE } ?: 0 else value
    }

    /**
     * Without support, the given value is ignored and a default config is returned; with support,
     * even a null value goes to the companion's sanitized.
     */
    private fun sanitizeM102Config(value: M102HardwareConfig?): M102HardwareConfig {
        if (!m102Config) return M102HardwareConfig()
        return M102HardwareConfig.sanitized(value)
    }

    private fun sanitizeAdh815Config(value: Adh815HardwareConfig?): Adh815HardwareConfig {
        if (!adh815Config) return Adh815HardwareConfig()
        return Adh815HardwareConfig.sanitized(value)
    }

    private fun sanitizeTcnConfig(value: TcnHardwareConfig?): TcnHardwareConfig {
        if (!tcnConfig) return TcnHardwareConfig()
        return TcnHardwareConfig.sanitized(value)
    }

    private fun sanitizeM102MicroSwitchDelay(value: Int): Int {
        if (!m102MicroSwitchDelay) return 0
        // Clamps rather than zeroing, e.g. 300 gives 255 and -5 gives 0.
        return value.coerceIn(0, 255)
    }

    companion object {
        /**
         * Used only when the micro-switch delay flag is set.
         */
        val M102_RUN_MODE_RANGE = 0..10
        const val DEFAULT_M102_MICRO_SWITCH_DELAY = 10

        /**
         * With every flag false, sanitize returns 0 for every integer and default configs.
         */
        fun none(): BoardHardwareOptions = BoardHardwareOptions(
            channelType = false,
            lightType = false,
            dcLock = false,
            runMode = false,
            reverseWiring = false,
            boardCapacity = false,
        )
    }
}

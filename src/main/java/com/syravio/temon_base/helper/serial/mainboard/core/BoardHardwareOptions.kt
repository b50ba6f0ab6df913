/*
 * Filters requested mainboard parameters through per-board feature flags so that only supported
 * settings reach the board. sanitize returns a Sanitized snapshot. In it, each unsupported plain
 * setting becomes 0 and each unsupported config becomes its default-constructed instance.
 * Supported values are range-checked, clamped or passed through. lightTypeMode decides which
 * light-type values are accepted. none() builds an instance with every required flag off, and the
 * optional flags keep their false defaults. boardCapacity and m102Encryption are not read by
 * sanitize.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

internal data class BoardHardwareOptions(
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
		/**
		 * tcnConfig is given the raw lightType, not the sanitized one, so a TCN board whose
		 * lightType flag is off still gets shipCheck forced on when the caller passes, say, 2.
		 */
		return Sanitized(
			chType = if (channelType) chType else 0,
			lightType = sanitizeLightType(lightType),
			dcLock = if (this.dcLock) dcLock else 0,
			runMode = sanitizedRunMode,
			reverseWiring = if (this.reverseWiring) reverseWiring else 0,
			m102MicroSwitchDelay = sanitizeM102MicroSwitchDelay(m102MicroSwitchDelay),
			m102Config = sanitizeM102Config(m102Config),
			adh815Config = sanitizeAdh815Config(adh815Config),
			tcnConfig = sanitizeTcnConfig(tcnConfig, lightType),
		)
	}

	private fun sanitizeLightType(value: Int): Int {
		if (!lightType) return 0
		return when (lightTypeMode) {
			// Drop detection accepts only 1, so a requested 2 becomes 0.
			LightTypeMode.DROP_DETECTION -> if (value == 1) 1 else 0
			// Curtain and work modes accept 0, 1 or 2; a requested 3 becomes 0.
			LightTypeMode.LIGHT_CURTAIN,
			LightTypeMode.LIGHT_WORK_MODE,
				-> if (value in 0..2) value else 0
		}
	}

	private fun sanitizeRunMode(value: Int): Int {
		if (!runMode) return 0
		// Without the micro-switch delay flag the run mode is passed through unchecked, so 15
		// stays 15; with the flag, 15 falls outside 0..10 and becomes 0.
		if (!m102MicroSwitchDelay) return value
		return if (value in M102_RUN_MODE_RANGE) value else 0
	}

	private fun sanitizeM102MicroSwitchDelay(value: Int): Int {
		if (!m102MicroSwitchDelay) return 0
		// Out-of-range delays are clamped rather than zeroed: 300 becomes 255 and -5 becomes 0.
		return value.coerceIn(0, 255)
	}

	private fun sanitizeM102Config(value: M102HardwareConfig?): M102HardwareConfig {
		// When the feature is off, the caller's config is ignored and a default one is returned.
		if (!m102Config) return M102HardwareConfig()
		return M102HardwareConfig.sanitized(value)
	}

	private fun sanitizeAdh815Config(value: Adh815HardwareConfig?): Adh815HardwareConfig {
		if (!adh815Config) return Adh815HardwareConfig()
		return Adh815HardwareConfig.sanitized(value)
	}

	private fun sanitizeTcnConfig(
		value: TcnHardwareConfig?,
		legacyLightType: Int,
	): TcnHardwareConfig {
		if (!tcnConfig) return TcnHardwareConfig()
		val sanitized = TcnHardwareConfig.sanitized(value)
		// shipCheck is forced on if it was already set or if the raw light type is positive, so
		// lightType 1 with shipCheck false yields true.
		if (sanitized.shipCheck || legacyLightType > 0) {
			return sanitized.copy(shipCheck = true)
		}
		return sanitized
	}

	companion object {
		val M102_RUN_MODE_RANGE = 0..10
		/**
		 * The default of 10 lies within 0..255, so it passes the clamp unchanged.
		 */
		const val DEFAULT_M102_MICRO_SWITCH_DELAY = 10

		fun none() = BoardHardwareOptions(
			channelType = false,
			lightType = false,
			dcLock = false,
			runMode = false,
			reverseWiring = false,
			boardCapacity = false,
		)
	}
}

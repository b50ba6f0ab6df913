/*
 * Builds and reads a serializable snapshot of a board's extra configuration, storing enums as
 * their names and every field as nullable. fromLocal settles the control source first, then picks
 * the effective spec, derives the maximum cabinet address from it, and copies in only the
 * sub-configs that spec supports, each sanitized against that address.
 * environmentControlSourceOrNull turns the stored name back into an enum.
 */
package com.syravio.temon_base.model.bean

import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlSource
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlMode
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatControlConfig
import com.syravio.temon_base.helper.serial.mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_base.helper.serial.mainboard.core.LightSettingSpec
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.helper.serial.mainboard.core.TemperatureSettingSpec
import java.io.Serializable
import java.util.Locale

class RemoteBoardExtraConfig : Serializable {
    var profileId: String? = null
    var profileName: String? = null
    /**
     * Holds an EnvironmentControlSource name; read it through environmentControlSourceOrNull
     * rather than comparing the raw string.
     */
    var controlSource: String? = null
    /**
     * Set by fromLocal through maxAddressFor, so it is 0 when the spec has no capability at all.
     */
    var maxCabinetAddress: Int? = null
    var temperatureSpec: String? = null
    var lightSpec: String? = null
    var supportsHumidity: Boolean? = null
    var supportsRuntimePolicy: Boolean? = null
    var externalTempBoardConfig: RemoteExternalTempBoardConfig? = null
    var onboardTempConfig: OnboardTempConfig? = null
    var easyTouchEnvironmentConfig: EasyTouchEnvironmentConfig? = null
    var lightControlConfig: LightControlConfig? = null
    var thermostatControlConfig: ThermostatControlConfig? = null
    var easyTouchOperations: RemoteEasyTouchOperations? = null

    /**
     * Trims and upper-cases with Locale.ROOT so that " main_board " still maps to MAIN_BOARD
     * whatever the device locale is; a null or unknown value gives null, not a default.
     */
    fun environmentControlSourceOrNull(): EnvironmentControlSource? =
        controlSource?.trim()?.uppercase(Locale.ROOT)?.let { source ->
            when (source) {
                EnvironmentControlSource.MAIN_BOARD.name -> EnvironmentControlSource.MAIN_BOARD
                EnvironmentControlSource.EXTERNAL_TEMP_BOARD.name -> EnvironmentControlSource.EXTERNAL_TEMP_BOARD
                else -> null
            }
        }

    companion object {
        fun fromLocal(
            profileId: String?,
            profileName: String?,
            spec: BoardExtraConfigSpec,
            onboardTempConfig: OnboardTempConfig?,
            easyTouchEnvironmentConfig: EasyTouchEnvironmentConfig? = null,
            lightControlConfig: LightControlConfig?,
            thermostatControlConfig: ThermostatControlConfig?,
            controlSource: EnvironmentControlSource? = null,
            externalTempSerial: Serial? = null
        ): RemoteBoardExtraConfig {
            // A missing source counts as MAIN_BOARD, so controlSource set by this factory is never
            // null.
            val effectiveControlSource = controlSource ?: EnvironmentControlSource.MAIN_BOARD
            // An external temperature board replaces the board's own spec with a single-address onboard temp spec
            val effectiveSpec = if (effectiveControlSource == EnvironmentControlSource.EXTERNAL_TEMP_BOARD) {
                BoardExtraConfigSpec.onboardTempConfig(1)
            } else {
                spec
            }
            // Derived from the effective spec, not from the spec passed in, so the external-board
            // case uses the replacement spec's address limit.
            val maxAddress = maxAddressFor(effectiveSpec)
            return RemoteBoardExtraConfig().apply {
                this.profileId = profileId
                this.profileName = profileName
                this.controlSource = effectiveControlSource.name
                this.maxCabinetAddress = maxAddress
                this.temperatureSpec = effectiveSpec.temperature.name
                this.lightSpec = effectiveSpec.light.name
                this.supportsHumidity = effectiveSpec.supportsHumidity
                this.supportsRuntimePolicy = effectiveSpec.supportsRuntimePolicy
                // Built even when externalTempSerial is null; fromSerial then fills in its
                // defaults.
                this.externalTempBoardConfig = if (effectiveControlSource == EnvironmentControlSource.EXTERNAL_TEMP_BOARD) {
                    RemoteExternalTempBoardConfig.fromSerial(externalTempSerial)
                } else {
                    null
                }
                // The onboard, EasyTouch and thermostat branches each test a different value of
                // the single temperature setting, so at most one of these three configs ends up
                // non-null.
                this.onboardTempConfig = if (effectiveSpec.temperature == TemperatureSettingSpec.ONBOARD_TEMP_CONFIG) {
                    onboardTempConfig?.sanitized(maxAddress)
                } else {
                    null
                }
                this.easyTouchEnvironmentConfig = if (effectiveSpec.temperature == TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG) {
                    easyTouchEnvironmentConfig?.sanitized()
                } else {
                    null
                }
                // Any light setting other than UNSUPPORTED keeps the light config, adjusted by
                // sanitizedFor for the chosen spec.
                this.lightControlConfig = if (effectiveSpec.light != LightSettingSpec.UNSUPPORTED) {
                    lightControlConfig?.sanitizedFor(effectiveSpec.light, maxAddress)
                } else {
                    null
                }
                this.thermostatControlConfig = if (effectiveSpec.temperature == TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT) {
                    thermostatControlConfig?.sanitized(maxAddress)
                } else {
                    null
                }
            }
        }

        /**
         * A positive maxCabinetAddress is used as is (5 gives 5); null or a value of 0 or less
         * gives 3 if the spec has any capability, otherwise 0.
         */
        private fun maxAddressFor(spec: BoardExtraConfigSpec): Int {
            return spec.maxCabinetAddress
                ?.takeIf { it > 0 }
                ?: if (spec.hasAnyCapability) 3 else 0
        }

        /**
         * Address sanitizing runs first; then, for BOARD_LIGHT_CONFIG only, a SCHEDULED mode is
         * forced to ALWAYS_OFF. Other modes and specs pass through unchanged.
         */
        private fun LightControlConfig.sanitizedFor(spec: LightSettingSpec, maxAddress: Int): LightControlConfig {
            val sanitized = sanitized(maxAddress)
            return if (spec == LightSettingSpec.BOARD_LIGHT_CONFIG && sanitized.mode == LightControlMode.SCHEDULED) {
                sanitized.copy(mode = LightControlMode.ALWAYS_OFF)
            } else {
                sanitized
            }
        }
    }
}

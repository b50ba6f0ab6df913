/*
 * Applies a requested set of extra mainboard settings. Each optional config in the update is kept
 * only when the board spec supports that kind. It is then sanitized, saved to preferences and sent
 * through COMHelper. Since the spec has a single temperature kind, at most one of the three
 * temperature configs is applied, while light is handled independently. Send failures are
 * collected as labelled messages and returned together with the sanitized configs and a count.
 */
package com.syravio.temon_base.helper.serial.mainboard

import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlMode
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_base.helper.serial.mainboard.core.LightSettingSpec
import com.syravio.temon_base.helper.serial.mainboard.core.TemperatureSettingSpec
import com.syravio.temon_base.helper.serial.mainboard.core.operationMessage
import com.syravio.temon_base.model.prefs.BasePreferencesHelper

internal object BoardExtraConfigApplier {
    fun apply(
        preferences: BasePreferencesHelper,
        spec: BoardExtraConfigSpec,
        update: BoardExtraConfigUpdate
    ): BoardExtraConfigApplyResult {
        // Without a positive cabinet limit in the spec, addresses up to 3 are allowed.
        val maxAddress = spec.maxCabinetAddress.takeIf { it > 0 } ?: 3
        // Counts configs stored in preferences, whether or not their send succeeded, so at most
        // two: one temperature config and one light config.
        var appliedCount = 0
        val failedItems = mutableListOf<String>()

        val onboardTempConfig = update.onboardTempConfig
            ?.takeIf { spec.temperature == TemperatureSettingSpec.ONBOARD_TEMP_CONFIG }
            ?.sanitized(maxAddress)
            ?.also { config ->
                preferences.onboardTempConfig = config
                appliedCount += 1
                failedItems.recordApplyResult("板载温控", COMHelper.writeOnboardTempConfig(config))
            }

        val thermostatControlConfig = update.thermostatControlConfig
            ?.takeIf { spec.temperature == TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT }
            ?.sanitized(maxAddress)
            ?.also { config ->
                preferences.thermostatControlConfig = config
                appliedCount += 1
                // The thermostat and light helpers return a wrapper whose result field carries the
                // command outcome.
                failedItems.recordApplyResult("主动温控", COMHelper.applyThermostatControlConfig(config).result)
            }

        val easyTouchEnvironmentConfig = update.easyTouchEnvironmentConfig
            ?.takeIf { spec.temperature == TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG }
            ?.sanitized()
            ?.also { config ->
                preferences.easyTouchEnvironmentConfig = config
                appliedCount += 1
                failedItems.recordApplyResult("EasyTouch环境控制", COMHelper.writeEasyTouchEnvironmentConfig(config))
            }

        // Light is checked against spec.light alone, so it can be applied alongside any
        // temperature config.
        val lightControlConfig = update.lightControlConfig
            ?.takeIf { spec.light != LightSettingSpec.UNSUPPORTED }
            ?.sanitizedFor(spec.light, maxAddress)
            ?.also { config ->
                preferences.lightControlConfig = config
                appliedCount += 1
                failedItems.recordApplyResult("灯控", COMHelper.applyLightControlConfig(config).result)
            }

        // Starts when anything was applied and the spec uses relays in either slot. For example,
        // with light RELAY_CABINET_LIGHT and only an onboard temperature config applied, the count
        // is 1 and control still starts.
        if (appliedCount > 0 && (
                spec.temperature == TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT ||
                    spec.light == LightSettingSpec.RELAY_CABINET_LIGHT
                )
        ) {
            COMHelper.startEnvironmentControl()
        }

        // A config field is null when the update left it null or the spec did not support that
        // kind.
        return BoardExtraConfigApplyResult(
            appliedCount = appliedCount,
            failedItems = failedItems,
            onboardTempConfig = onboardTempConfig,
            easyTouchEnvironmentConfig = easyTouchEnvironmentConfig,
            lightControlConfig = lightControlConfig,
            thermostatControlConfig = thermostatControlConfig
        )
    }

    private fun MutableList<String>.recordApplyResult(label: String, result: BoardCommandResult) {
        // Any result other than SENT counts as a failure.
        if (result != BoardCommandResult.SENT) {
            // Uses the label followed by the result's message, or by the enum constant's name when
            // operationMessage returns null.
            add("$label ${result.operationMessage() ?: result.name}")
        }
    }

    // The board light config turns a scheduled mode into always-off.
    private fun LightControlConfig.sanitizedFor(lightSpec: LightSettingSpec, maxAddress: Int): LightControlConfig {
        // The mode check runs on the sanitized config, so it sees the mode that sanitized
        // produced.
        val sanitized = sanitized(maxAddress)
        return if (
            lightSpec == LightSettingSpec.BOARD_LIGHT_CONFIG &&
            sanitized.mode == LightControlMode.SCHEDULED
        ) {
            sanitized.copy(mode = LightControlMode.ALWAYS_OFF)
        } else {
            sanitized
        }
    }
}

/*
 * Validates and normalizes a board environment JSON object for one of two modes. decode parses the
 * object into BoardEnvironmentConfig with Gson, requires the section the mode needs and clears the
 * other mode's section. It then strips unsupported features and serializes the result back to a
 * JSON object. encode returns a deep copy unchanged.
 */
package com.syravio.temon_mainboard.boards

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec
import com.syravio.temon_mainboard.core.BoardEnvironmentConfig
import com.syravio.temon_mainboard.core.LightControlConfig
import com.syravio.temon_mainboard.core.LightSettingSpec
import com.syravio.temon_mainboard.core.ThermostatControlConfig

internal class BoardEnvironmentCodec(
    private val mode: Mode,
    private val maxAddress: Int,
    private val lightSpec: LightSettingSpec,
    private val supportsScheduleGroups: Boolean = false,
) : JsonCodec<JsonObject> {

    private val gson = Gson()

    /**
     * Schedule groups survive only when the board supports them; otherwise the thermostat keeps
     * everything except that its groups list is emptied.
     */
    private fun dropUnsupportedGroups(value: ThermostatControlConfig): ThermostatControlConfig =
        if (supportsScheduleGroups) value else value.copy(groups = emptyList())

    /**
     * Light control is removed entirely when the spec is UNSUPPORTED, and passed through unchanged
     * otherwise, including when it is null.
     */
    private fun dropUnsupportedLight(value: LightControlConfig?): LightControlConfig? =
        if (lightSpec == LightSettingSpec.UNSUPPORTED) null else value

    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        return runCatching {
            val value = gson.fromJson(json, BoardEnvironmentConfig::class.java)
                ?: return CodecResult.failure("invalid environment config")
            val sanitized = when (mode) {
                Mode.ONBOARD -> {
                    val onboard = value.onboardTempConfig
                        ?: return CodecResult.failure("missing onboardTempConfig")
                    value.copy(
                        onboardTempConfig = onboard.sanitized(maxAddress),
                        thermostatControl = null,
                        lightControl = dropUnsupportedLight(value.lightControl),
                    )
                }

                Mode.RELAY -> {
                    val thermostat = value.thermostatControl
                        ?: return CodecResult.failure("missing thermostatControl")
                    value.copy(
                        onboardTempConfig = null,
                        thermostatControl = dropUnsupportedGroups(thermostat),
                        lightControl = dropUnsupportedLight(value.lightControl),
                    )
                }
            }
            CodecResult.success(gson.toJsonTree(sanitized).asJsonObject)
        }.getOrElse {
            CodecResult.failure("invalid environment config")
        }
    }

    override fun encode(value: JsonObject): JsonObject = value.deepCopy()

    internal enum class Mode {
        ONBOARD,
        RELAY,
    }
}

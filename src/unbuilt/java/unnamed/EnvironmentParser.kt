/*
 * Checks a JSON environment config against the board's mode, address limit and light support, and
 * returns it re-serialized in normalized form. The mode fixes which top-level keys are allowed.
 * The object is then bound to BoardEnvironmentConfig with Gson, the section belonging to the other
 * mode is cleared, and light settings go through validateLight. Any exception inside parse,
 * including Gson errors and the require failures in validateLight, becomes the generic "invalid
 * environment config" failure.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonObject

/** 环境配置解析器。 */
internal class EnvironmentParser(
    private val mode: Mode,
    private val maxAddress: Int,
    private val lightSpec: BoardType2,
    private val supportsHumidity: Boolean = false,
) : JsonResponseParser<JsonObject> {
    private val gson: Gson = Gson()

    enum class Mode {
        ONBOARD,
        RELAY,
    }

    /**
     * runCatching is inline, so the early returns below leave parse directly with their specific
     * messages; only thrown exceptions reach getOrElse.
     */
    override fun parse(json: JsonObject): ValidationResult<JsonObject> =
        runCatching {
            val allowed =
                when (mode) {
                    Mode.ONBOARD -> setOf("onboardTempConfig", "lightControl")

                    Mode.RELAY -> setOf("thermostatControl", "lightControl")
                }
            // Only the first key outside the allowed set is reported; e.g. in ONBOARD mode a
            // "thermostatControl" key fails with "unknown environment field: thermostatControl".
            json.keySet().firstOrNull { it !in allowed }?.let {
                return ValidationResult.failure("unknown environment field: $it")
            }

            val parsed =
                gson.fromJson(json, BoardEnvironmentConfig::class.java)
                    ?: return ValidationResult.failure("invalid environment config")

            val normalized =
                when (mode) {
                    Mode.ONBOARD -> {
                        val onboard = parsed.onboardTempConfig ?: return ValidationResult.failure("missing onboardTempConfig")
                        // isValidFor is checked before normalize, so normalize only ever sees
                        // configs already accepted for maxAddress.
                        if (!onboard.isValidFor(maxAddress)) {
                            return ValidationResult.failure("invalid onboardTempConfig")
                        }
                        parsed.copy(
                            onboardTempConfig = onboard.normalize(maxAddress),
                            thermostatControl = null,
                            lightControl = validateLight(parsed.lightControl),
                        )
                    }

                    Mode.RELAY -> {
                        val thermostat = parsed.thermostatControl ?: return ValidationResult.failure("missing thermostatControl")
                        // The thermostat must already equal its filled form; any change made by
                        // fillCabinetRange means the input was out of range, and it is rejected
                        // rather than corrected.
                        val normalizedThermostat = thermostat.fillCabinetRange(maxAddress)
                        if (thermostat != normalizedThermostat) {
                            return ValidationResult.failure("invalid thermostatControl")
                        }
                        // Humidity is refused only when the board lacks support and at least one
                        // cabinet enables it.
                        if (
                            !supportsHumidity &&
                            normalizedThermostat.cabinets.any { it.isHumidityControlEnabled }
                        ) {
                            return ValidationResult.failure("humidity control unsupported")
                        }
                        parsed.copy(
                            onboardTempConfig = null,
                            thermostatControl = normalizedThermostat,
                            lightControl = validateLight(parsed.lightControl),
                        )
                    }
                }

            // The normalized object is returned instead of the input; with Gson's default null
            // handling, the cleared section is left out of the output.
            ValidationResult.success(gson.toJsonTree(normalized).asJsonObject)
        }.getOrElse { ValidationResult.failure("invalid environment config") }

    /**
     * An unsupported light type accepts only an absent lightControl. Otherwise the value must
     * already be within maxAddress, and BOARD_LIGHT_CONFIG boards also refuse SCHEDULED mode. Each
     * require throws IllegalArgumentException, which parse reports with its generic message.
     */
    private fun validateLight(value: LightControlConfig?): LightControlConfig? {
        if (lightSpec == BoardType2.UNSUPPORTED) {
            require(value == null) { "light unsupported" }
            return null
        }
        if (value == null) return null

        val normalized = value.clampAddresses(maxAddress)
        // As with the thermostat, clamping must change nothing; a value that clamping would alter
        // is refused.
        require(value == normalized) { "invalid lightControl" }
        if (lightSpec == BoardType2.BOARD_LIGHT_CONFIG) {
            require(value.mode != LightMode.SCHEDULED) { "scheduled board light unsupported" }
        }
        return normalized
    }
}

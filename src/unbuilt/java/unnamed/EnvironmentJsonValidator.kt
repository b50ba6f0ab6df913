/*
 * Checks an environment JSON object step by step, returning the first failure found. The steps, in
 * order: the exact key set, boolean switches, string fields and an integer machineType. It then
 * maps the object into EnvironmentConfig with Gson and requires isValid. On success it returns the
 * config serialized back to JSON. Any exception becomes a generic failure.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonObject

internal object EnvironmentJsonValidator : JsonResponseParser<JsonObject> {
    private val gson = Gson()
    /**
     * The exact required fields. Set equality ignores order, but one missing or extra key fails.
     */
    private val keys = setOf(
        "compressorHighPerformanceStart",
        "compressorHighPerformanceStop",
        "compressorHighPerformanceTMax",
        "compressorHighPerformanceTMin",
        "compressorLowPerformanceTMax",
        "compressorLowPerformanceTMin",
        "compressorSwitch",
        "inLightHighPerformanceStart",
        "inLightHighPerformanceStop",
        "inLightHighPerformanceLampLight",
        "inLightLowPerformanceLampLight",
        "machineType",
        "outLightSwitch",
        "vmCode",
        "warmDoorValue"
    )

    override fun parse(json: JsonObject): ValidationResult<JsonObject> {
        return try {
            if (json.keySet() != keys) {
                return ValidationResult.failure("invalid environment fields")
            }
            listOf("compressorSwitch", "outLightSwitch").forEach { key ->
                val value = json.get(key)
                // A missing key gives null and fails. So does the text "true", because a string
                // primitive is not boolean.
                if (value?.isJsonPrimitive != true || !value.asJsonPrimitive.isBoolean) {
                    return ValidationResult.failure("$key must be boolean")
                }
            }
            listOf(
                "compressorHighPerformanceStart",
                "compressorHighPerformanceStop",
                "compressorHighPerformanceTMax",
                "compressorHighPerformanceTMin",
                "compressorLowPerformanceTMax",
                "compressorLowPerformanceTMin",
                "inLightHighPerformanceStart",
                "inLightHighPerformanceStop",
                "inLightHighPerformanceLampLight",
                "inLightLowPerformanceLampLight",
                "vmCode",
                "warmDoorValue"
            ).forEach { key ->
                val value = json.get(key)
                if (value?.isJsonPrimitive != true || !value.asJsonPrimitive.isString) {
                    return ValidationResult.failure("$key must be string")
                }
            }
            val machineType = json.get("machineType")
            // The value must be a JSON number whose text is a plain integer: 3 and -7 pass, while
            // 3.5, 03 and "3" fail.
            if (machineType?.isJsonPrimitive != true ||
                !machineType.asJsonPrimitive.isNumber ||
                !machineType.asJsonPrimitive.asString.matches(Regex("-?(0|[1-9][0-9]*)"))
            ) {
                return ValidationResult.failure("machineType must be integer")
            }
            // A null result from Gson is reported as a failure rather than passed on to isValid.
            val config = gson.fromJson(json, EnvironmentConfig::class.java)
                ?: return ValidationResult.failure("invalid environment config")
            if (!config.isValid()) {
                return ValidationResult.failure("environment values out of range")
            }
            // The output is rebuilt from config, not copied from the input.
            ValidationResult.success(gson.toJsonTree(config).asJsonObject)
        } catch (e: Throwable) {
            ValidationResult.failure("invalid environment config")
        }
    }
}

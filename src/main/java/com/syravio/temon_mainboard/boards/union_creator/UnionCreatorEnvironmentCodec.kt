/*
 * Validates the board environment settings JSON. The exact fifteen-key set is checked first, then
 * two booleans, twelve string fields and an integer machineType, in that order. The object is then
 * bound to UnionCreatorEnvironmentConfig with Gson and must pass isValid. On success it returns
 * Gson's re-serialisation of that config, not the input object.
 */
package com.syravio.temon_mainboard.boards.union_creator

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec

object UnionCreatorEnvironmentCodec : JsonCodec<JsonObject> {
    private val gson = Gson()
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

    /**
     * runCatching is inline, so each early return exits decode directly. Only exceptions thrown by
     * Gson binding or isValid reach getOrDefault and become the generic failure.
     */
    override fun decode(json: JsonObject): CodecResult<JsonObject> = runCatching {
        // Exact set equality, so one missing, extra or misspelled key fails.
        if (json.keySet() != keys) return CodecResult.failure("invalid environment fields")
        listOf("compressorSwitch", "outLightSwitch").forEach { key ->
            val value = json[key]
            if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isBoolean) {
                return CodecResult.failure("$key must be boolean")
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
            val value = json[key]
            // Numeric-looking settings must arrive as JSON strings, so "5" passes but 5 fails.
            if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
                return CodecResult.failure("$key must be string")
            }
        }
        val machineType = json["machineType"]
        // A leading minus is allowed, but decimals and exponents such as 3.0 or 1e2 are not.
        if (machineType == null || !machineType.isJsonPrimitive || !machineType.asJsonPrimitive.isNumber ||
            !machineType.asJsonPrimitive.asString.matches(Regex("-?(0|[1-9][0-9]*)"))
        ) {
            return CodecResult.failure("machineType must be integer")
        }
        // fromJson can return null, which is turned into a failure rather than dereferenced.
        val config = gson.fromJson(json, UnionCreatorEnvironmentConfig::class.java)
            ?: return CodecResult.failure("invalid environment config")
        if (!config.isValid()) return CodecResult.failure("environment values out of range")
        // Output keys and values follow how Gson serialises the config class after binding.
        CodecResult.success(gson.toJsonTree(config).asJsonObject)
    }.getOrDefault(CodecResult.failure("invalid environment config"))

    /**
     * Encoding does no validation and returns a deep copy.
     */
    override fun encode(value: JsonObject): JsonObject = value.deepCopy()
}

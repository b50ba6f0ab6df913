/*
 * Checks an EasyTouch environment JSON object strictly by hand before handing it to Gson, then
 * returns it re-serialised from the sanitised config. The only top-level field allowed is a
 * "cabinets" array of flat objects. Cabinet fields come from a fixed set, each with a primitive
 * value, and each cabinet needs a unique integer cabinetType. The first problem found returns a
 * failure with a message, and no partial result is produced.
 */
package com.syravio.temon_mainboard.boards.easy_touch

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig

internal object EasyTouchEnvironmentCodec : JsonCodec<JsonObject> {
    private val gson = Gson()
    /**
     * Only these keys may appear in a cabinet object; energyEnabled must be a boolean and every
     * other key must be an integer.
     */
    private val cabinetKeys = setOf(
        "cabinetType",
        "lightMode",
        "lightStartMinute",
        "lightEndMinute",
        "leftMode",
        "rightMode",
        "energyEnabled",
        "energyStartMinute",
        "energyEndMinute",
        "coolingTarget",
        "heatingTarget",
    )

    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        // Any top-level key other than "cabinets" fails, e.g. {"cabinets": [], "x": 1} gives
        // "unknown environment field: x". An empty cabinets array passes every check in this loop.
        json.keySet()
            .firstOrNull { it != "cabinets" }
            ?.let { key -> return CodecResult.failure("unknown environment field: $key") }
        val cabinets = json.get("cabinets") ?: return CodecResult.failure("missing cabinets")
        if (!cabinets.isJsonArray) return CodecResult.failure("cabinets must be array")
        val seen = mutableSetOf<Int>()
        cabinets.asJsonArray.forEach { item ->
            if (!item.isJsonObject) return CodecResult.failure("cabinet must be object")
            val cabinet = item.asJsonObject
            cabinet.keySet().firstOrNull { it !in cabinetKeys }?.let { key ->
                return CodecResult.failure("unknown cabinet field: $key")
            }
            cabinet.entrySet().forEach { (key, value) ->
                if (!value.isJsonPrimitive) return CodecResult.failure("invalid cabinet field: $key")
                val jsonPrimitive = value.asJsonPrimitive
                if (key == "energyEnabled") {
                    if (!jsonPrimitive.isBoolean) {
                        return CodecResult.failure("energyEnabled must be boolean")
                    }
                } else if (
                    !jsonPrimitive.isNumber ||
                    !jsonPrimitive.asString.matches(Regex("-?(0|[1-9][0-9]*)")) ||
                    jsonPrimitive.asString.toIntOrNull() == null
                ) {
                    return CodecResult.failure("$key must be integer")
                }
            }
            // The checks above make asInt safe here; a cabinet with no cabinetType still fails.
            val cabinetType = cabinet.get("cabinetType")?.asInt
                ?: return CodecResult.failure("missing cabinetType")
            // Two cabinets with the same cabinetType, e.g. both 1, fail on the second one.
            if (!seen.add(cabinetType)) return CodecResult.failure("duplicate cabinetType")
        }
        val config = runCatching {
            gson.fromJson(json, EasyTouchEnvironmentConfig::class.java)
        }.getOrNull() ?: return CodecResult.failure("invalid EasyTouch environment")
        val sanitized = config.sanitized()
        // Values that sanitized() would change are rejected, not silently adjusted, so accepted
        // input already equals its sanitised form.
        if (config != sanitized) return CodecResult.failure("EasyTouch environment out of range")
        return CodecResult.success(gson.toJsonTree(sanitized).asJsonObject)
    }

    /**
     * Returns a deep copy, so a caller that edits the result cannot change the caller's stored
     * object.
     */
    override fun encode(value: JsonObject): JsonObject = value.deepCopy()
}

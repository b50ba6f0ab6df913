/*
 * Validates a board action JSON object and returns a deep copy when it passes. The action name
 * decides which other fields may appear, and any other field rejects the object. Generic actions
 * need nothing more, channel actions need a non-blank string channel, and value actions need a
 * plain integer inside their configured range. Encoding only copies.
 */
package com.syravio.temon_mainboard.api

import com.google.gson.JsonObject

class BoardActionCodec(
    private val genericActions: Set<String> = setOf(
        "READ_VERSION",
        "RESTART",
        "OPEN_MACHINE_DOOR",
        "CLOSE_MACHINE_DOOR",
        "LIGHT_OPEN",
        "LIGHT_CLOSE"
    ),
    private val valueActions: Map<String, LongRange> = emptyMap(),
    private val channelActions: Set<String> = emptySet()
) : JsonCodec<JsonObject> {
    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        val action = json["action"] ?: return CodecResult.failure("missing action")
        if (!action.isJsonPrimitive || !action.asJsonPrimitive.isString) return CodecResult.failure("action must be string")
        val code = action.asString
        // doorNo is allowed only for the two door actions; value is allowed for value and channel
        // actions, and channel only for channel actions.
        val allowedFields = buildSet {
            add("action")
            if (code == "OPEN_MACHINE_DOOR" || code == "CLOSE_MACHINE_DOOR") add("doorNo")
            if (code in valueActions || code in channelActions) add("value")
            if (code in channelActions) add("channel")
        }
        json.keySet().firstOrNull { it !in allowedFields }?.let {
            return CodecResult.failure("unknown action field: $it")
        }
        // A channel action without a value range is accepted after its channel check, while one
        // that is also a value action goes on to the value check.
        if (code in channelActions) {
            val channel = json["channel"] ?: return CodecResult.failure("missing action channel")
            if (!channel.isJsonPrimitive || !channel.asJsonPrimitive.isString || channel.asString.isBlank()) {
                return CodecResult.failure("action channel must be string")
            }
            if (code !in valueActions) return CodecResult.success(json.deepCopy())
        }
        // Generic actions are checked before ranges, so a code in both sets is accepted without
        // checking its value.
        if (code in genericActions) return CodecResult.success(json.deepCopy())
        val range = valueActions[code] ?: return CodecResult.failure("unsupported action")
        val value = json["value"] ?: return CodecResult.failure("missing action value")
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) return CodecResult.failure("action value must be integer")
        // The number's text is checked, so 5.0, 1e3 or 007 fail while -12 passes. A value beyond
        // the Long range matches the pattern but fails toLongOrNull and is reported as out of
        // range.
        val number = value.asJsonPrimitive.asString
        if (!number.matches(Regex("-?(0|[1-9][0-9]*)"))) return CodecResult.failure("action value must be integer")
        val parsed = number.toLongOrNull() ?: return CodecResult.failure("action value out of range")
        if (parsed !in range) return CodecResult.failure("action value out of range")
        return CodecResult.success(json.deepCopy())
    }
    override fun encode(value: JsonObject): JsonObject = value.deepCopy()
}

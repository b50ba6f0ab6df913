/*
 * Validates board action JSON before it is accepted. A string "action" selects the one integer
 * field allowed with it, and the key set must match exactly. The integer's text form and range are
 * then checked, and the result is a deep copy of the input. Encoding only deep-copies, so caller
 * and codec never share a mutable object.
 */
package com.syravio.temon_mainboard.boards.union_creator

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorProtocol

object UnionCreatorActionCodec : JsonCodec<JsonObject> {
    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        val action = json.get("action")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: return CodecResult.failure("missing action")
        // Each action carries exactly one integer field besides "action"
        val integerField = when (action) {
            "ROLLBACK" -> "channel"
            "READ_VERSION" -> "boardIndex"
            else -> return CodecResult.failure("unsupported action")
        }
        // Set equality rejects both missing and extra keys, e.g.
        // {"action":"ROLLBACK","channel":3,"x":1} fails here.
        if (json.keySet() != setOf("action", integerField)) {
            return CodecResult.failure("invalid action fields")
        }
        val valueElement = json[integerField]
        // The regex runs on the number's text, so 1.0, -1, 01 and 1e2 are all rejected even though
        // Gson treats them as numbers.
        if (valueElement == null || !valueElement.isJsonPrimitive ||
            !valueElement.asJsonPrimitive.isNumber ||
            !valueElement.asJsonPrimitive.asString.matches(Regex("(0|[1-9][0-9]*)"))
        ) {
            return CodecResult.failure("$integerField must be integer")
        }
        // A well-formed but oversized value such as 99999999999 fails toIntOrNull and gets the
        // same message.
        val value = valueElement.asString.toIntOrNull() ?: return CodecResult.failure("$integerField must be integer")
        // Any field other than channel reaching here is boardIndex, which is limited to 1 or 2.
        val inRange = when (integerField) {
            "channel" -> value in UnionCreatorProtocol.CHANNEL_RANGE
            else -> value in 1..2
        }
        return if (inRange) CodecResult.success(json.deepCopy()) else CodecResult.failure("$integerField out of range")
    }

    override fun encode(value: JsonObject): JsonObject = value.deepCopy()
}

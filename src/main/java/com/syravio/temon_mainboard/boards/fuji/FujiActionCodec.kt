/*
 * Checks inbound action JSON objects against three allowed action names and rejects any extra
 * keys. decode reads the "action" string and dispatches on it. The two read actions must carry
 * nothing else, and price sync goes through decodePrices, which checks the array length and then
 * each element's integer text and range. Every accepted or encoded value is a deep copy, so later
 * changes to the caller's object do not reach the result.
 */
package com.syravio.temon_mainboard.boards.fuji

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec

internal class FujiActionCodec : JsonCodec<JsonObject> {
    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        // A missing key, a number, an object or a JSON null all fail here, before any dispatch.
        val action = json["action"]
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?: return CodecResult.failure("action must be string")
        return when (action) {
            "READ_VERSION", "FUJI_READ_DIAGNOSTICS" -> {
                // Key sets must match exactly, so {"action":"READ_VERSION","x":1} fails.
                if (json.keySet() != setOf("action")) {
                    CodecResult.failure("unknown action field")
                } else {
                    CodecResult.success(json.deepCopy())
                }
            }

            "FUJI_SYNC_PRICES" -> decodePrices(json)
            else -> CodecResult.failure("unsupported action")
        }
    }

    override fun encode(value: JsonObject): JsonObject = value.deepCopy()

    private fun decodePrices(json: JsonObject): CodecResult<JsonObject> {
        if (json.keySet() != setOf("action", "prices")) return CodecResult.failure("unknown action field")
        val prices = json["prices"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return CodecResult.failure("prices must be array")
        // The 1..150 bound equals FujiCommandBuilder.MAX_CHANNELS, so an empty array or a 151st
        // entry fails.
        if (prices.size() !in 1..150) return CodecResult.failure("invalid price count")
        prices.forEach { item ->
            val number = item
                .takeIf { it.isJsonPrimitive }
                ?.asJsonPrimitive
                ?.takeIf { it.isNumber }
                ?.asString
                ?: return CodecResult.failure("price must be integer")
            // isNumber also admits forms like 1.5, -5, 007 or 1e3, and this pattern rejects each
            // of them.
            if (!number.matches(INTEGER_PATTERN)) return CodecResult.failure("price must be integer")
            // Digits too long for Int, such as 99999999999, pass the pattern but fail here.
            val price = number.toIntOrNull() ?: return CodecResult.failure("price must be integer")
            // 65535 passes and 65536 fails, which is the WORD_RANGE the command builder packs into
            // two bytes.
            if (price !in PRICE_RANGE) return CodecResult.failure("price out of range")
        }
        return CodecResult.success(json.deepCopy())
    }

    private companion object {
        val INTEGER_PATTERN = "0|[1-9][0-9]*".toRegex()
        val PRICE_RANGE = 0..65535
    }
}

/*
 * Validates Aucma environment JSON by parsing it into AucmaEnvironment, rejecting unknown
 * top-level keys and failing if sanitizing would drop any entry. On success it returns the
 * re-serialized environment, while encode returns a deep copy unchanged.
 */
package com.syravio.temon_mainboard.boards.aucma

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec

class AucmaEnvironmentCodec : JsonCodec<JsonObject> {
    private val gson = Gson()

    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        val decoded = runCatching { gson.fromJson(json, AucmaEnvironment::class.java) }.getOrNull()
            ?: return CodecResult.failure("invalid Aucma environment")
        if (json.keySet().any { it !in ENVIRONMENT_KEYS }) {
            return CodecResult.failure("unknown Aucma environment field")
        }
        val sanitized = decoded.sanitized()
        // Comparing sizes turns silent filtering into an error: a single price of 70000 shortens
        // the list, and decode fails.
        if (sanitized.prices.size != decoded.prices.size || sanitized.inventories.size != decoded.inventories.size) {
            return CodecResult.failure("Aucma environment out of range")
        }
        return CodecResult.success(gson.toJsonTree(decoded.sanitized()).asJsonObject)
    }

    override fun encode(value: JsonObject): JsonObject = value.deepCopy()

    private companion object {
        val ENVIRONMENT_KEYS = setOf("prices", "inventories")
    }
}

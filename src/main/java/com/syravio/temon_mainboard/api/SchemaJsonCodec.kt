/*
 * Checks a Gson settings object against a SettingsSchema and returns a deep copy if it passes.
 * Otherwise it returns the first failure message. Unknown keys are checked first, then fields in
 * schema order. Encoding copies without validation.
 */
package com.syravio.temon_mainboard.api

import com.google.gson.JsonObject

/** Deterministic schema-driven codec for the small settings vocabulary. */
class SchemaJsonCodec(
    private val schema: SettingsSchema,
    private val allowUnknownFields: Boolean = false,
) : JsonCodec<JsonObject> {
    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        val fields = schema.fields.associateBy { it.key }
        if (!allowUnknownFields) {
            // Only the first unknown key, in the object's own key order, is reported.
            json.keySet().firstOrNull { it !in fields }?.let { return CodecResult.failure("unknown setting: $it") }
        }
        schema.fields.forEach { field ->
            val value = json.get(field.key)
            // Absent keys and JSON null count as missing, so optional fields are skipped.
            if (value == null || value.isJsonNull) {
                if (field.required) return CodecResult.failure("missing setting: ${field.key}")
                return@forEach
            }
            // Arrays and objects fail for every setting type.
            if (!value.isJsonPrimitive) return CodecResult.failure("invalid setting type: ${field.key}")
            val primitive = value.asJsonPrimitive
            val valid = when (field.type) {
                SettingType.BOOLEAN -> primitive.isBoolean
                SettingType.INTEGER -> {
                    if (!primitive.isNumber) false else {
                        val raw = primitive.asString
                        // The number's text must match the pattern in full, so "1.5", "1e3", "+1"
                        // and "01" all fail.
                        if (!INTEGER_PATTERN.matches(raw)) {
                            false
                        } else {
                            // Digits past Long range, e.g. "9223372036854775808", match the
                            // pattern but fail here.
                            val number = raw.toLongOrNull()
                                ?: return CodecResult.failure("integer setting out of range: ${field.key}")
                            // Bounds are inclusive: with min 1, 1 passes and 0 fails.
                            field.min?.let { if (number < it) return CodecResult.failure("setting below minimum: ${field.key}") }
                            field.max?.let { if (number > it) return CodecResult.failure("setting above maximum: ${field.key}") }
                            true
                        }
                    }
                }
                SettingType.STRING -> primitive.isString
                // The match is exact and case-sensitive, and empty options reject every value.
                SettingType.ENUM -> primitive.isString && primitive.asString in field.options
            }
            // Gives messages like "invalid boolean setting: volume".
            if (!valid) return CodecResult.failure("invalid ${field.type.name.lowercase()} setting: ${field.key}")
        }
        return CodecResult.success(json.deepCopy())
    }

    override fun encode(value: JsonObject): JsonObject = value.deepCopy()

    private companion object {
        val INTEGER_PATTERN = Regex("-?(0|[1-9][0-9]*)")
    }
}

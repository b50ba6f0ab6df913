/*
 * Checks a Gson JsonObject against a SettingsSchema and returns the first failure it finds, or a
 * deep copy of the object. Keys the schema does not know are rejected first, unless
 * allowUnknownFields is set. Then each schema field is checked in order for presence, primitive
 * form and declared type, and integers are also checked against their bounds.
 */
package unnamed

import com.google.gson.JsonObject

class JsonSettingsValidator(
    private val schema: SettingsSchema,
    private val allowUnknownFields: Boolean = false,
) : JsonResponseParser<JsonObject> {
    private companion object {
        /**
         * Allows an optional minus sign and no leading zeros, fraction or exponent, so "10" and
         * "-3" pass while "010", "1.0" and "1e3" fail.
         */
        private val INTEGER_PATTERN = "-?(0|[1-9][0-9]*)".toRegex()
    }

    override fun parse(json: JsonObject): ValidationResult<JsonObject> {
        val fieldsByKey = schema.fields.associateBy { it.key }
        if (!allowUnknownFields) {
            // Only the first unknown key is named in the failure.
            val unknownKey = json.keySet().firstOrNull { it !in fieldsByKey }
            if (unknownKey != null) {
                return ValidationResult.failure("unknown setting: $unknownKey")
            }
        }
        schema.fields.forEach { field ->
            val value = json.get(field.key)
            // A JSON null counts as missing, so an optional field is skipped and a required field
            // fails.
            if (value == null || value.isJsonNull) {
                if (field.isRequired) return ValidationResult.failure("missing setting: ${field.key}")
                return@forEach
            }
            // Arrays and objects fail for every type, including types handled by else.
            if (!value.isJsonPrimitive) return ValidationResult.failure("invalid setting type: ${field.key}")
            val primitive = value.asJsonPrimitive
            when (field.type) {
                ValueType.BOOLEAN -> if (!primitive.isBoolean) {
                    return ValidationResult.failure("invalid boolean setting: ${field.key}")
                }

                ValueType.INTEGER -> {
                    if (!primitive.isNumber) {
                        return ValidationResult.failure("invalid integer setting: ${field.key}")
                    }
                    val rawValue = primitive.asString
                    if (!INTEGER_PATTERN.matches(rawValue)) {
                        return ValidationResult.failure("invalid integer setting: ${field.key}")
                    }
                    // Digits that match the pattern but exceed Long, such as 9223372036854775808,
                    // make toLongOrNull return null and are reported as out of range.
                    val integerValue = rawValue.toLongOrNull()
                        ?: return ValidationResult.failure("integer setting out of range: ${field.key}")
                    // The bounds are inclusive: with min 0 and max 10, both 0 and 10 pass.
                    if (field.min != null && integerValue < field.min) {
                        return ValidationResult.failure("setting below minimum: ${field.key}")
                    }
                    if (field.max != null && integerValue > field.max) {
                        return ValidationResult.failure("setting above maximum: ${field.key}")
                    }
                }

                ValueType.STRING -> if (!primitive.isString) {
                    return ValidationResult.failure("invalid string setting: ${field.key}")
                }

                // The value must be a string listed in options, so a number fails even if its text
                // is listed.
                ValueType.ENUM -> if (!primitive.isString || primitive.asString !in field.options) {
                    return ValidationResult.failure("invalid enum setting: ${field.key}")
                }

                else -> Unit
            }
        }
        // The deep copy keeps the returned object apart from later changes to the input.
        return ValidationResult.success(json.deepCopy())
    }
}

/*
 * Checks a JSON action packet and returns either a failure message or a deep copy of the packet.
 * The string "action" picks the one other key allowed, and the packet must hold exactly those two
 * keys. That key's value must be a plain non-negative integer in range:
 * UnionCreatorDriver.channelRange() for channel, 1..2 for boardIndex.
 */
package unnamed

import com.google.gson.JsonObject

object ActionValidator : JsonResponseParser<JsonObject> {
    override fun parse(packet: JsonObject): ValidationResult<JsonObject> {
        val action = packet.get("action")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?: return ValidationResult.failure("missing action")
        val requiredKey =
            when (action) {
                "ROLLBACK" -> "channel"
                "READ_VERSION" -> "boardIndex"
                else -> return ValidationResult.failure("unsupported action")
            }
        // Set equality rejects both absent and extra keys, so {action, channel, note} fails.
        if (packet.keySet() != setOf("action", requiredKey)) {
            return ValidationResult.failure("invalid action fields")
        }
        // Only plain non-negative integer literals are accepted (no sign, fraction or leading zeros).
        val value =
            packet.get(requiredKey)
                ?.takeIf {
                    it.isJsonPrimitive &&
                        it.asJsonPrimitive.isNumber &&
                        Regex("""(0|[1-9][0-9]*)""")
                            .matches(it.asJsonPrimitive.asString)
                }
                ?.asString
                ?.toIntOrNull()
                ?: return ValidationResult.failure("$requiredKey must be integer")
        val valid =
            if (requiredKey == "channel") {
                val channels = UnionCreatorDriver.channelRange()
                value in channels
            } else {
                value in 1..2
            }
        if (!valid) return ValidationResult.failure("$requiredKey out of range")
        return ValidationResult.success(packet.deepCopy())
    }
}

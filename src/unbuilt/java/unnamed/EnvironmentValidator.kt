/*
 * Validates an environment JSON object strictly before accepting it. Only a cabinets array may
 * appear at the top level. Each cabinet may hold only the listed keys, with primitive values and a
 * cabinetType that no other cabinet shares. The whole object must then map into Query2 and come
 * out of normalize() unchanged. The first problem found returns a failure message; on success the
 * normalized model is serialized back to a JsonObject.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonObject

object EnvironmentValidator : JsonResponseParser<JsonObject> {

    private val gson = Gson()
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
        "heatingTarget"
    )

    override fun parse(json: JsonObject): ValidationResult<JsonObject> {
        json.keySet().firstOrNull { key -> key != "cabinets" }?.let { key ->
            return ValidationResult.failure("unknown environment field: $key")
        }
        val cabinets = json.get("cabinets") ?: return ValidationResult.failure("missing cabinets")
        if (!cabinets.isJsonArray) return ValidationResult.failure("cabinets must be array")
        val ids = linkedSetOf<Int>()
        cabinets.asJsonArray.forEach { element ->
            if (!element.isJsonObject) return ValidationResult.failure("cabinet must be object")
            val cabinet = element.asJsonObject
            cabinet.keySet().firstOrNull { key -> key !in cabinetKeys }?.let { key ->
                return ValidationResult.failure("unknown cabinet field: $key")
            }
            cabinet.entrySet().forEach { (key, value) ->
                if (!value.isJsonPrimitive) return ValidationResult.failure("invalid cabinet field: $key")
                val primitive = value.asJsonPrimitive
                if (key == "energyEnabled") {
                    if (!primitive.isBoolean) return ValidationResult.failure("energyEnabled must be boolean")
                } else if (!(primitive.isNumber && primitive.asString.matches(Regex("-?(0|[1-9][0-9]*)")) && primitive.asString.toIntOrNull() != null)) {
                    return ValidationResult.failure("$key must be integer")
                }
            }
            val type = cabinet.get("cabinetType") ?: return ValidationResult.failure("missing cabinetType")
            // cabinetType already passed the integer check, so asInt succeeds; a second cabinet
            // with the same type makes add return false.
            if (!ids.add(type.asInt)) return ValidationResult.failure("duplicate cabinetType")
        }
        val model = runCatching { gson.fromJson(json, Query2::class.java) }.getOrNull()
            ?: return ValidationResult.failure("invalid EasyTouch environment")
        val normalized = model.normalize()
        // A model that normalize() would alter is rejected as out of range rather than corrected.
        if (model != normalized) {
            return ValidationResult.failure("EasyTouch environment out of range")
        }
        return ValidationResult.success(gson.toJsonTree(normalized).asJsonObject)
    }
}

/*
 * Validates an EasyTouch V2 environment JSON object in three stages: a structural check of field
 * names and primitive types, a Gson bind to EasyTouchEnvironmentConfig, then a sanitize
 * comparison. Only input that passes all three is re-serialized from the sanitized config and
 * returned, while encode hands back a copy.
 */
package com.syravio.temon_mainboard.boards.easy_touch_v2

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig

internal object EnvironmentCodec : JsonCodec<JsonObject> {
  private val gson = Gson()
  private val knownCabinetFields = setOf("cabinetType", "lightMode", "lightStartMinute", "lightEndMinute", "leftMode", "rightMode", "energyEnabled", "energyStartMinute", "energyEndMinute", "coolingTarget", "heatingTarget")

  // Every cabinet field must be known and primitive: "energyEnabled" a boolean, all others numbers.
  private fun entryValid(element: JsonObject): Boolean =
    element.entrySet().all { (key, value) -> key in knownCabinetFields && value.isJsonPrimitive && if (key == "energyEnabled") value.asJsonPrimitive.isBoolean else value.asJsonPrimitive.isNumber }

  override fun decode(json: JsonObject): CodecResult<JsonObject> {
    // The root may only hold a "cabinets" array of valid cabinet objects.
    if (json.keySet().any { it != "cabinets" } || !json.has("cabinets") || !json["cabinets"].isJsonArray || json["cabinets"].asJsonArray.any { !it.isJsonObject || !entryValid(it.asJsonObject) }) return CodecResult.failure("invalid EasyTouch V2 environment")
    // The shape check has already run, so Gson never sees unknown or mistyped keys. For example
    // {"cabinets":[{"coolingTarget":"5"}]} fails there, because a string primitive is not a
    // number. runCatching turns a parse exception into the same failure as a null result.
    val config = runCatching { gson.fromJson(json, EasyTouchEnvironmentConfig::class.java) }.getOrNull() ?: return CodecResult.failure("invalid EasyTouch V2 environment")
    val clean = config.sanitized()
    // If sanitized() returns something not equal to the bound config, the input is rejected
    // instead of being altered.
    if (clean != config || clean.cabinets.any { cabinet -> json["cabinets"].asJsonArray.any { entry -> entry.isJsonObject && entry.asJsonObject.get("cabinetType")?.asInt == cabinet.cabinetType && entry.asJsonObject.keySet().any { it !in knownCabinetFields } } }) return CodecResult.failure("EasyTouch V2 environment out of range")
    return CodecResult.success(gson.toJsonTree(clean).asJsonObject)
  }

  /**
   * deepCopy keeps callers from mutating the stored object through the returned one.
   */
  override fun encode(value: JsonObject): JsonObject = value.deepCopy()
}

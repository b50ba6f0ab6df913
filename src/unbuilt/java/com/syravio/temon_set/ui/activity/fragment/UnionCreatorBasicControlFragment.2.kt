package com.syravio.temon_set.ui.activity.fragment

import com.google.gson.JsonObject

/**
 * False when the key is missing, not a string, blank, or reading it throws.
 */
internal fun JsonObject.hasConfiguredPort(key: String): Boolean = runCatching {
    val value = get(key)
    value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.trim().isNotEmpty()
}.getOrDefault(false)

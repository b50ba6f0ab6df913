/*
 * Save outcome: an optional JSON payload and the items that failed.
 */
package com.syravio.temon_set.ui.activity.fragment

import com.google.gson.JsonObject

data class CapabilitySaveResult(
    val payload: JsonObject? = null,
    val failedItems: List<String> = emptyList(),
)

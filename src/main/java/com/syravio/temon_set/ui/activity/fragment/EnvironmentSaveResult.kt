/*
 * Outcome of one save: failure messages, whether settings were stored, and optional JSON payload.
 */
package com.syravio.temon_set.ui.activity.fragment

import com.google.gson.JsonObject

data class EnvironmentSaveResult(
    val failedItems: List<String> = emptyList(),
    val persisted: Boolean = true,
    val payload: JsonObject? = null
)

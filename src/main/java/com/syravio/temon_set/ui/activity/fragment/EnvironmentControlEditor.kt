/*
 * Common contract for environment editor screens to reset, save and optionally report payloads or
 * serial data.
 */
package com.syravio.temon_set.ui.activity.fragment

import com.google.gson.JsonObject

interface EnvironmentControlEditor {
    fun resetDraft()
    suspend fun save(): EnvironmentSaveResult
    fun payload(): JsonObject? = null
    fun onSerialData(serial: String?, hexData: String) = Unit
}

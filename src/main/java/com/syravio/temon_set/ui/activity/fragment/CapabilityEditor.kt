/*
 * Contract for editors that save a capability: name it, save it (possibly yielding null), and
 * reset.
 */
package com.syravio.temon_set.ui.activity.fragment

import com.syravio.temon_mainboard.core.BoardCapability

interface CapabilityEditor {
    fun capabilityForSave(): BoardCapability
    suspend fun saveCapability(): CapabilitySaveResult?
    fun resetCapability()
}

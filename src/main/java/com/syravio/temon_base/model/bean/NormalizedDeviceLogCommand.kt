/*
 * Immutable device log command: an action with an optional duration, report date and category set.
 */
package com.syravio.temon_base.model.bean

data class NormalizedDeviceLogCommand(
    val action: String,
    val durationSeconds: Long? = null,
    val reportDate: String? = null,
    val categories: Set<DeviceLogCategory> = emptySet()
)

package com.syravio.temon_base.helper.util

import com.syravio.temon_base.model.bean.DeviceLogCategory

/**
 * Which log categories are being captured for a remote log request. NORMAL logs are always kept;
 * NETWORK and SERIAL logs only while a capture that names them is running.
 */
object DeviceLogCaptureFilter {
    @Volatile
    private var activeCategories: Set<DeviceLogCategory> = emptySet()

    fun start(categories: Set<DeviceLogCategory>) {
        activeCategories = categories.toSet()
    }

    fun stop() {
        activeCategories = emptySet()
    }

    fun shouldPersist(category: DeviceLogCategory): Boolean =
        category == DeviceLogCategory.NORMAL || category in activeCategories
}

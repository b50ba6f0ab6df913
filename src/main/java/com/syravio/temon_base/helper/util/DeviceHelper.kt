package com.syravio.temon_base.helper.util

import unnamed.AppInfoProvider

/**
 * Device identity for server requests.
 */
object DeviceHelper {
    /** The device number (see [AppInfoProvider.getDeviceId]); null before Koin has started. */
    fun getDeviceId(): String? = AppInfoProvider.getDeviceId()
}

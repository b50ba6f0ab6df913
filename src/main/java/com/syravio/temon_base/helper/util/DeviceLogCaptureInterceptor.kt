package com.syravio.temon_base.helper.util

import com.syravio.temon_base.model.bean.DeviceLogCategory
import unnamed.LogCaptureInterceptor
import unnamed.LogEvent
import unnamed.LogLevel

/**
 * Drops NETWORK and SERIAL records (tags starting "[NETWORK]" / "[SERIAL]") below WARN unless
 * [DeviceLogCaptureFilter] is capturing that category. Every other record passes.
 */
object DeviceLogCaptureInterceptor : LogCaptureInterceptor {
    override fun intercept(event: LogEvent): LogEvent? {
        val category = when {
            event.tag.startsWith("[NETWORK]") -> DeviceLogCategory.NETWORK
            event.tag.startsWith("[SERIAL]") -> DeviceLogCategory.SERIAL
            else -> return event
        }
        if (event.level >= LogLevel.WARN) return event
        return if (DeviceLogCaptureFilter.shouldPersist(category)) event else null
    }
}

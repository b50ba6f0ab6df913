/*
 * Reads error-report fields from a log command: a type of UL_ERR, matched after trimming and
 * ignoring case, marks an error report. A null count or one outside 1..5 falls back to 1.
 */
package com.syravio.temon_base.model.bean

object ErrorLogCommandProtocol {
    const val MIN_REPORT_COUNT = 1
    const val MAX_REPORT_COUNT = 5
    const val DEFAULT_REPORT_COUNT = 1

    fun isErrorReport(config: DeviceLogCommandConfig?): Boolean {
        return config?.type?.trim()?.equals("UL_ERR", ignoreCase = true) == true
    }

    fun resolveCount(config: DeviceLogCommandConfig?): Int {
        return config?.count?.takeIf { it in MIN_REPORT_COUNT..MAX_REPORT_COUNT } ?: DEFAULT_REPORT_COUNT
    }
}

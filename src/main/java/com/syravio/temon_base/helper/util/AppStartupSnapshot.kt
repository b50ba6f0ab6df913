/*
 * Holds one read-only set of process, package, build, device, screen, locale, memory, storage,
 * install-time and recent-crash values, with no logic beyond what a data class generates.
 */
package com.syravio.temon_base.helper.util

/**
 * As a data class, two snapshots are equal only when every field matches, and copy() changes
 * chosen fields; internal keeps it within this module.
 */
internal data class AppStartupSnapshot(
    val pid: Int,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val debug: Boolean,
    val buildTest: Boolean,
    val manufacturer: String,
    val model: String,
    val androidRelease: String,
    val sdkInt: Int,
    val abi: String,
    val serial: String,
    val fingerprint: String,
    val deviceUptimeMs: Long,
    val screenWidth: Int,
    val screenHeight: Int,
    val locale: String,
    val timeZone: String,
    val freeMemoryMb: Int,
    val totalMemoryMb: Int,
    val heapStatus: String,
    val storage: String,
    val logDir: String,
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val recentCrashCount: Int,
    val recentCrashAgoMs: Long,
    val recentCrashSummary: String
)

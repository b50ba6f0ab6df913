/*
 * Builds a one-line record of the app's launch and passes it to InsightLogger.debug. log calls
 * collect, which reads package, build, device, memory, storage and crash-guard preference values
 * into an AppStartupSnapshot. Each read is guarded, so a failure gives a placeholder (0, -1, "",
 * "-" or null) instead of stopping the whole record. format then writes the snapshot as
 * space-separated key=value pairs, using clean, formatDuration and formatTime. Any throwable that
 * still escapes is caught in log and reported through Logger.e.
 */
package com.syravio.temon_base.helper.util

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import unnamed.InsightLogger

/**
 * App 启动事件日志。
 */
object AppStartupLogger {
    const val TAG = "[APP_START]"
    /**
     * Three minutes, or 180000 ms. format reports coldBoot=true only when device uptime falls in
     * [0, 180000).
     */
    private const val COLD_BOOT_WINDOW_MS = 3 * 60 * 1000L
    /**
     * Thirty minutes, or 1800000 ms. Crash records with a last time older than this are ignored.
     */
    private const val RECENT_CRASH_WINDOW_MS = 30 * 60 * 1000L
    private const val SUMMARY_MAX_LENGTH = 180
    /**
     * These preference names must match whatever writes the crash data. This object only reads
     * them.
     */
    private const val CRASH_PREFS_NAME = "temon_crash_guard"
    private const val KEY_CRASH_COUNT = "crash_count"
    private const val KEY_CRASH_LAST_TIME = "crash_last_time"
    private const val KEY_CRASH_SUMMARY = "crash_summary"

    /**
     * Never throws to the caller. A failure in collecting or formatting is caught and logged under
     * a separate tag.
     */
    fun log(context: Context, debug: Boolean, buildTest: Boolean, logDir: String) {
        try {
            InsightLogger.debug(TAG, format(collect(context, debug, buildTest, logDir)))
        } catch (t: Throwable) {
            Logger.e("AppStartup", "启动事件写入失败: ${t.message}")
        }
    }

    /**
     * now is read once and passed on, so the crash age is measured against a single instant.
     */
    private fun collect(context: Context, debug: Boolean, buildTest: Boolean, logDir: String): AppStartupSnapshot {
        val now = System.currentTimeMillis()
        val packageInfo = readPackageInfo(context)
        val recentCrash = readRecentCrash(context, now)
        // Values are in KB. They are divided by 1024 with integer division below, so 3145727 KB
        // becomes 3071 MB.
        val totalMemory = runCatching { DeviceUtil.getTotalMemoryInKb() }.getOrDefault(0)
        val freeMemory = runCatching { DeviceUtil.getFreeMemoryInKb() }.getOrDefault(0)
        val screen = readScreen(context)
        return AppStartupSnapshot(
            pid = Process.myPid(),
            packageName = context.packageName.orEmpty(),
            versionName = packageInfo?.versionName.orEmpty(),
            versionCode = readVersionCode(packageInfo),
            debug = debug,
            buildTest = buildTest,
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            androidRelease = Build.VERSION.RELEASE.orEmpty(),
            sdkInt = Build.VERSION.SDK_INT,
            abi = readAbi(),
            serial = readSerial(),
            fingerprint = Build.FINGERPRINT.orEmpty(),
            deviceUptimeMs = runCatching { SystemClock.elapsedRealtime() }.getOrDefault(-1L),
            screenWidth = screen.first,
            screenHeight = screen.second,
            locale = runCatching { Locale.getDefault().toString() }.getOrDefault(""),
            timeZone = runCatching { TimeZone.getDefault().id }.getOrDefault(""),
            freeMemoryMb = freeMemory / 1024,
            totalMemoryMb = totalMemory / 1024,
            heapStatus = runCatching { DeviceUtil.getMemoryUseStatus() }.getOrDefault("-"),
            storage = readStorage(),
            logDir = logDir,
            firstInstallTime = packageInfo?.firstInstallTime ?: 0L,
            lastUpdateTime = packageInfo?.lastUpdateTime ?: 0L,
            recentCrashCount = recentCrash.count,
            recentCrashAgoMs = recentCrash.agoMs,
            recentCrashSummary = recentCrash.summary
        )
    }

    /**
     * Any failure returns null. collect then records an empty version name, version code 0, and
     * install and update times of 0, which formatTime shows as "-".
     */
    private fun readPackageInfo(context: Context): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * versionCode is the legacy Int field. It is widened to Long to fill the snapshot's field.
     */
    @Suppress("DEPRECATION")
    private fun readVersionCode(packageInfo: PackageInfo?): Long {
        if (packageInfo == null) return 0L
        return packageInfo.versionCode.toLong()
    }

    private fun readAbi(): String {
        // On LOLLIPOP and later, this takes the first entry of SUPPORTED_ABIS. Older releases fall
        // back to CPU_ABI.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Build.SUPPORTED_ABIS?.firstOrNull().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            Build.CPU_ABI.orEmpty()
        }
    }

    private fun readSerial(): String {
        return try {
            // The serial is trimmed. A null result or an exception gives "", which clean later
            // renders as "-".
            DeviceUtil.getSerialNumber()?.trim().orEmpty()
        } catch (t: Throwable) {
            ""
        }
    }

    private fun readScreen(context: Context): Pair<Int, Int> {
        return try {
            // If either dimension throws, both are reported as 0, so the record shows screen=0x0.
            DeviceUtil.getWidth(context) to DeviceUtil.getHeight(context)
        } catch (t: Throwable) {
            0 to 0
        }
    }

    private fun readStorage(): String {
        // The four reads are independent. A failed one shows "-" only in its own slot, for example
        // "internal -/64GB".
        val availableInternal = runCatching { DeviceUtil.getAvailableInternalMemorySize() }.getOrDefault("-")
        val totalInternal = runCatching { DeviceUtil.getTotalInternalMemorySize() }.getOrDefault("-")
        val availableExternal = runCatching { DeviceUtil.getAvailableExternalMemorySize() }.getOrDefault("-")
        val totalExternal = runCatching { DeviceUtil.getTotalExternalMemorySize() }.getOrDefault("-")
        return "internal ${availableInternal}/${totalInternal}, external ${availableExternal}/${totalExternal}"
    }

    private fun readRecentCrash(context: Context, now: Long): RecentCrash {
        return try {
            val prefs = context.getSharedPreferences(CRASH_PREFS_NAME, Context.MODE_PRIVATE)
            val count = prefs.getInt(KEY_CRASH_COUNT, 0)
            val lastTime = prefs.getLong(KEY_CRASH_LAST_TIME, 0L)
            // ago is negative when the stored time is later than now, for example after a clock
            // change. The range check below rejects such values.
            val ago = now - lastTime
            // Example: count 2 with a last crash 10 minutes ago gives ago=600000, which is within
            // the window and is reported. At 40 minutes, ago=2400000 exceeds 1800000, so a zero
            // record is returned and format omits the prevCrash fields.
            if (count <= 0 || lastTime <= 0L || ago !in 0..RECENT_CRASH_WINDOW_MS) {
                RecentCrash(0, 0L, "")
            } else {
                RecentCrash(count, ago, prefs.getString(KEY_CRASH_SUMMARY, "").orEmpty())
            }
        } catch (t: Throwable) {
            RecentCrash(0, 0L, "")
        }
    }

    /**
     * Keys always come out in this order. Most values are capped at 80 characters, the fingerprint
     * at 160 and the crash summary at 180.
     */
    internal fun format(snapshot: AppStartupSnapshot): String {
        val builder = StringBuilder()
        builder.append("event=启动")
        builder.append(" pid=").append(snapshot.pid)
        builder.append(" pkg=").append(clean(snapshot.packageName))
        builder.append(" version=").append(clean(snapshot.versionName)).append("(").append(snapshot.versionCode).append(")")
        builder.append(" debug=").append(snapshot.debug)
        builder.append(" buildTest=").append(snapshot.buildTest)
        builder.append(" device=").append(clean(snapshot.manufacturer)).append(" ").append(clean(snapshot.model))
        builder.append(" android=").append(clean(snapshot.androidRelease)).append("/").append(snapshot.sdkInt)
        builder.append(" abi=").append(clean(snapshot.abi))
        builder.append(" serial=").append(clean(snapshot.serial))
        builder.append(" fingerprint=").append(clean(snapshot.fingerprint, 160))
        builder.append(" uptime=").append(formatDuration(snapshot.deviceUptimeMs))
        // If the uptime read failed, it holds -1, so coldBoot is false.
        builder.append(" coldBoot=").append(snapshot.deviceUptimeMs in 0 until COLD_BOOT_WINDOW_MS)
        builder.append(" screen=").append(snapshot.screenWidth).append("x").append(snapshot.screenHeight)
        builder.append(" locale=").append(clean(snapshot.locale))
        builder.append(" tz=").append(clean(snapshot.timeZone))
        builder.append(" mem=").append(snapshot.freeMemoryMb).append("/").append(snapshot.totalMemoryMb).append("MB")
        builder.append(" heap=").append(clean(snapshot.heapStatus))
        builder.append(" storage=").append(clean(snapshot.storage))
        builder.append(" logDir=").append(clean(snapshot.logDir))
        builder.append(" installed=").append(formatTime(snapshot.firstInstallTime))
        builder.append(" updated=").append(formatTime(snapshot.lastUpdateTime))
        if (snapshot.recentCrashCount > 0) {
            builder.append(" prevCrashCount=").append(snapshot.recentCrashCount)
            builder.append(" prevCrashAgo=").append(formatDuration(snapshot.recentCrashAgoMs))
            builder.append(" prevCrash=").append(clean(snapshot.recentCrashSummary, SUMMARY_MAX_LENGTH))
        }
        return builder.toString()
    }

    internal fun clean(value: String?, maxLength: Int = 80): String {
        // Runs of CR, LF or tab become a single space, so the whole record stays on one log line.
        val cleaned = value.orEmpty().replace(Regex("[\\r\\n\\t]+"), " ").trim()
        // Empty values and "unknown" in any letter case both become "-".
        if (cleaned.isEmpty() || cleaned.equals("unknown", ignoreCase = true)) return "-"
        // Example: a 200-character value with maxLength 80 becomes 80 characters plus "...", 83 in
        // total.
        return if (cleaned.length > maxLength) cleaned.take(maxLength) + "..." else cleaned
    }

    internal fun formatDuration(durationMs: Long): String {
        // Negative inputs, such as the -1 uptime sentinel, are shown raw as "-1ms".
        if (durationMs < 0) return "${durationMs}ms"
        val totalSeconds = durationMs / 1000L
        val days = totalSeconds / 86400L
        val hours = (totalSeconds % 86400L) / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        // Larger units appear only once a nonzero larger unit has started, and seconds always
        // appear. For example, 90061000 ms gives "1d1h1m1s", 3600000 gives "1h0m0s" and 65000
        // gives "1m5s".
        return buildString {
            if (days > 0) append(days).append("d")
            if (days > 0 || hours > 0) append(hours).append("h")
            if (days > 0 || hours > 0 || minutes > 0) append(minutes).append("m")
            append(seconds).append("s")
        }
    }

    /**
     * Zero or negative times, which come from missing package info, become "-". Otherwise a new
     * formatter is built on each call using the device's default time zone.
     */
    internal fun formatTime(epochMs: Long): String {
        if (epochMs <= 0L) return "-"
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getDefault()
        return format.format(Date(epochMs))
    }

    /**
     * A count of 0 means there is no recent crash. In that case agoMs is 0 and summary is empty.
     */
    data class RecentCrash(val count: Int, val agoMs: Long, val summary: String)
}

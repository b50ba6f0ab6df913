/*
 * Reads device, app, storage, memory and CPU facts and performs a few small device actions, all as
 * calls on a singleton object. Most queries go straight to Android system services, Build fields,
 * StatFs or the text files under /proc. They turn a failure into a fallback value such as an empty
 * string, null, zero or an "error:" message instead of throwing. The storage getters share private
 * helpers that pick the long or int StatFs accessors by SDK level, and one formatter for byte
 * counts. getDeviceNumber chains getImei, getSerialNumber and getAndroidID through one validity
 * check, and the total memory figure is cached in a field after its first successful read.
 */
package com.syravio.temon_base.helper.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.EditText
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader

/**
 * Singleton holding the utility calls; its only state is the cached total-memory value and the
 * context kept by init.
 */
object DeviceUtil {
    /**
     * Total RAM in kB as read from /proc/meminfo; 0 means not read yet, so a failed read is tried
     * again on the next call.
     */
    private var sTotalMemory = 0

    /**
     * Holds the application context rather than the passed one, so the static reference does not
     * keep an Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private var applicationContext: Context? = null

    fun init(context: Context) {
        applicationContext = context.applicationContext
    }

    /**
     * 通過WindowManager獲取
     */
    fun getWidth(context: Context): Int {
        // Each call reads fresh metrics from the default display, so the value follows rotation;
        // the result is in pixels.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * 通過WindowManager獲取
     */
    fun getHeight(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }

    fun dp2px(context: Context, dpValue: Float): Int {
        // density is the dp-to-pixel factor; adding 0.5 before truncating rounds to the nearest
        // pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    fun px2dip(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Inverse of dp2px with the same half-up rounding: 100 px at density 3 gives 33.33 + 0.5,
        // truncated to 33.
        return (pxValue / scale + 0.5f).toInt()
    }

    fun getSystemVersion(): String {
        // Model and release are joined with no space after "android", so a model "Pixel 6" on
        // release 13 gives "Pixel 6 android13".
        return Build.MODEL + " android" + Build.VERSION.RELEASE
    }

    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String {
        // Settings.Secure.getString may return null; it is mapped to an empty string so callers
        // and isValidDeviceIdentifier get a non-null value.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun getImei(context: Context): String {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // From Android 10 on the result is always an empty string, and the telephony service
            // is not queried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return ""
            }
            // Android 8 and 9 use the imei property, while earlier levels use deviceId; a null
            // result and any exception both become an empty string.
            val deviceIdParam = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.imei
            } else {
                telephonyManager.deviceId
            }
            return deviceIdParam ?: ""
        } catch (e: Exception) {
            return ""
        }
    }

    fun getSerialNumber(): String? {
        var serialNumber: String? = null
        try {
            // Loads the hidden android.os.SystemProperties class through reflection and calls its
            // static get(String) with key "ro.serialno"; the class object passed as receiver is
            // ignored by a static invoke.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            serialNumber = get.invoke(c, "ro.serialno") as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Null when reflection or the cast fails; the value may also be an empty string, which
        // getDeviceNumber rejects.
        return serialNumber
    }

    fun isWcFaceDevice(): Boolean {
        // Build.SERIAL is trimmed and null becomes empty; only a 23-character value starting with
        // "MCA" in any letter case passes.
        val value = Build.SERIAL?.trim().orEmpty()
        return value.length == 23 && value.startsWith("MCA", true) && !value.equals("unknown", ignoreCase = true)
    }

    /**
     * 获取设备号
     * 优先级：Imei > SerialNumber > AndroidID
     */
    fun getDeviceNumber(context: Context): String {
        // 1. 優先 IMEI（如果有）
        val imei = getImei(context)
        // Each source is tried in turn and the first value that passes isValidDeviceIdentifier
        // wins; on Android 10 and later getImei is always empty, so the choice effectively starts
        // at the serial number.
        if (isValidDeviceIdentifier(imei)) return imei

        // 2. 优先序列号
        val serial = getSerialNumber()
        if (serial != null && isValidDeviceIdentifier(serial)) return serial

        // 3. android id 兜底
        val deviceId = getAndroidID(context)
        if (isValidDeviceIdentifier(deviceId)) return deviceId

        // 4. 否则返回 ""（不要给随机）
        return ""
    }

    fun getAppVersionName(context: Context): String {
        return try {
            // A null versionName or a missing package gives an empty string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getAppVersionCode(context: Context): Int {
        return try {
            // Uses the deprecated int versionCode field; any exception gives 0.
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }
    }

    private fun isValidDeviceIdentifier(identifier: String?): Boolean {
        // Null, empty, all-whitespace and "unknown" in any case are rejected; the value is trimmed
        // only for the check, and callers return the untrimmed string.
        if (identifier.isNullOrEmpty()) return false
        val v = identifier.trim()
        if (v.isEmpty() || v.equals("unknown", ignoreCase = true)) {
            return false
        }
        return v.isNotEmpty()
    }

    fun getAvailableExternalMemorySize(): String {
        return try {
            // When external storage is not mounted the literal "0MB" is returned, while a failure
            // returns "error:" plus the message.
            if (externalMemoryAvailable()) {
                val path: File = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize: Long = getBlockSize(stat)
                val availableBlocks: Long = getAvailableBlockCount(stat)
                // Free space is the count of blocks available to the app times the block size,
                // formatted by formatSize.
                formatSize(blockSize * availableBlocks)
            } else {
                "0MB"
            }
        } catch (e: Exception) {
            "error:" + e.message
        }
    }

    fun getTotalInternalMemorySize(): String {
        // Stays "0MB" when the path lookup or StatFs throws, since the empty catch leaves it
        // unchanged.
        var tb = "0MB"
        try {
            val path: File = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize: Long = getBlockSize(stat)
            val totalBlocks: Long = getBlockCount(stat)
            tb = formatSize(blockSize * totalBlocks)
        } catch (e: Exception) {
        }
        return tb
    }

    fun getAvailableInternalMemorySize(): String {
        return try {
            val path: File = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize: Long = getBlockSize(stat)
            val availableBlocks: Long = getAvailableBlockCount(stat)
            formatSize(blockSize * availableBlocks)
        } catch (e: Exception) {
            "error:" + e.message
        }
    }

    fun externalMemoryAvailable(): Boolean {
        // Only the MEDIA_MOUNTED state counts, so read-only mounted storage reports as
        // unavailable.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    fun getTotalExternalMemorySize(): String {
        // Stays "0MB" when external storage is not mounted or the StatFs calls throw.
        var tb = "0MB"
        try {
            if (externalMemoryAvailable()) {
                val path: File = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize: Long = getBlockSize(stat)
                val totalBlocks: Long = getBlockCount(stat)
                tb = formatSize(blockSize * totalBlocks)
            }
        } catch (e: Exception) {
        }
        return tb
    }

    @Suppress("DEPRECATION")
    private fun getBlockSize(statFs: StatFs): Long {
        // The Long accessors exist from API 18; older levels use the int ones widened to Long, so
        // the product with the block count does not overflow Int.
        return if (Build.VERSION.SDK_INT >= 18) {
            statFs.blockSizeLong
        } else {
            statFs.blockSize.toLong()
        }
    }

    @Suppress("DEPRECATION")
    private fun getAvailableBlockCount(statFs: StatFs): Long {
        return if (Build.VERSION.SDK_INT >= 18) {
            statFs.availableBlocksLong
        } else {
            statFs.availableBlocks.toLong()
        }
    }

    @Suppress("DEPRECATION")
    private fun getBlockCount(statFs: StatFs): Long {
        return if (Build.VERSION.SDK_INT >= 18) {
            statFs.blockCountLong
        } else {
            statFs.blockCount.toLong()
        }
    }


    fun getTotalMemoryInMb(): Int {
        val value: Int = getTotalMemoryInKb()
        // Shifting right by 10 divides by 1024 and drops the remainder, e.g. 3906252 kB gives 3814
        // MB.
        return value shr 10
    }

    fun getTotalMemoryInKb(): Int {
        // A positive cached value is reused; the first line of /proc/meminfo is read only when
        // nothing is cached yet.
        if (sTotalMemory > 0) {
            return DeviceUtil.sTotalMemory
        }
        var bufferedReader: BufferedReader? = null
        try {
            bufferedReader = BufferedReader(FileReader("/proc/meminfo"), 8192)
            val readLine = bufferedReader.readLine()
            if (readLine != null) {
                // Splitting on whitespace makes index 1 the number, e.g. "MemTotal:  3906252 kB"
                // gives "3906252"; a non-numeric field throws and leaves the cache at 0.
                val split = readLine.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
                DeviceUtil.sTotalMemory = split[1].toInt()
            }
            bufferedReader.close()
        } catch (e: Exception) {
        } finally {
            bufferedReader?.close()
        }
        return DeviceUtil.sTotalMemory
    }

    fun getFreeMemoryInKb(): Int {
        // Not cached; each call rereads the file and returns 0 on any failure.
        var freeMemory = 0
        try {
            BufferedReader(FileReader("/proc/meminfo"), 8192).use { reader ->
                reader.readLine() // memtotal - ignored
                // Only the second line of /proc/meminfo is parsed, taking its second
                // whitespace-separated field as the kB value.
                val freeLine = reader.readLine()
                freeLine?.let {
                    val split = it.split("\\s+".toRegex()).dropLastWhile { i -> i.isEmpty() }
                    freeMemory = split[1].toInt()
                }
            }
        } catch (e: Exception) {
        }
        return freeMemory
    }

    fun getArmCPUName(): String? {
        var cpuName: String? = null
        try {
            val br = BufferedReader(FileReader("/proc/cpuinfo"))
            val text = br.readLine()
            br.close()
            // Only the first line of /proc/cpuinfo is used, split at the first colon plus
            // whitespace: "Processor\t: X rev 4" gives "X rev 4". A line without a colon, or a
            // lowercase "processor" index line, gives null.
            val array = text.split(":\\s+".toRegex(), limit = 2).toTypedArray()
            if (array.size >= 2 && !text.startsWith("processor")) {
                cpuName = array[1]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cpuName
    }

    fun getCpuName(): String? {
        // Tries ARM, then x86, then MIPS. getX86CPUName keeps "Intel" when /proc/cpuinfo is absent
        // and returns null when the file has no "model name" line, so MIPS is reached in that null
        // case.
        val name: String? = getArmCPUName()
        if (name != null) {
            return name
        } else {
            val intelCpu = getX86CPUName()
            if (intelCpu != null) {
                return intelCpu
            } else {
                return getMIPSCPUName()
            }
        }
    }

    fun getX86CPUName(): String? {
        var brand: String? = "Intel"
        try {
            val cpuInfoFile: File = File("/proc/cpuinfo")
            if (cpuInfoFile.exists()) {
                val reader: BufferedReader = BufferedReader(FileReader(cpuInfoFile))
                // Every line read is assigned to brand, so reaching end of file leaves it null.
                // After a match the reader is closed, and the next readLine throws; the catch
                // absorbs this with brand holding the text after the first colon, leading space
                // included.
                while (reader.readLine().also { brand = it } != null) {
                    if (brand!!.contains("model name")) {
                        reader.close()
                        brand = brand!!.split(":".toRegex(), limit = 2).toTypedArray()[1]
                    }
                }
                reader.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return brand
    }

    fun getMIPSCPUName(): String? {
        var name: String? = "MIPS"
        try {
            var cpuInfoFile: File = File("/proc/cpuinfo")
            if (cpuInfoFile.exists()) {
                val reader: BufferedReader = BufferedReader(FileReader(cpuInfoFile))
                // Same scan as getX86CPUName with the "cpu model" key: null when the file has no
                // such line, "MIPS" when the file is absent.
                while (reader.readLine().also { name = it } != null) {
                    if (name!!.contains("cpu model")) {
                        reader.close()
                        name = name!!.split(":".toRegex(), limit = 2).toTypedArray()[1]
                    }
                }
                reader.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return name
    }

    /**
     * 获取内存使用情况
     */
    fun getMemoryUseStatus(): String {
        return try {
            val rt = Runtime.getRuntime()
            "Used: ${(rt.totalMemory() - rt.freeMemory()) / 1048576L} MB / Max: ${rt.maxMemory() / 1048576L} MB"
        } catch (e: Exception) {
            "error:" + e.message
        }
    }

    /**
     * 获取开机时间
     */
    fun getBootTime(): String {
        return try {
            // Wall-clock time minus the time since boot gives the boot moment as epoch
            // milliseconds, returned as a decimal string.
            val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
            "$bootTime"
        } catch (e: Exception) {
            "error:" + e.message
        }
    }

    fun getCpuHardware(): String? {
        var cpu: String? = null
        try {
            var cpuHardware: String? = null
            // Reads /proc/cpuinfo through a cat child process; the reader is closed and the
            // process destroyed in finally.
            val process = ProcessBuilder("/system/bin/cat", "/proc/cpuinfo").start()
            val inputStream = process.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            try {
                // Each matching line overwrites cpuHardware, so the last "Hardware" line wins, and
                // its text after the first colon keeps leading whitespace. No match gives null,
                // and a failure gives "error:" plus the message.
                while (reader.readLine().also { cpu = it } != null) {
                    if (cpu!!.contains("Hardware")) {
                        cpuHardware = cpu
                        cpuHardware = cpuHardware!!.split(":".toRegex(), limit = 2).toTypedArray()[1]
                    }
                }
            } finally {
                reader.close()
                process.destroy()
            }
            return cpuHardware
        } catch (e: Exception) {
            return "error:" + e.message
        }
    }

    fun getHeapUsedPercent(context: Context): Float {
        var heapUsedPercent = 0f
        try {
            val heapUsed: Long = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
            val heapTotal: Long = getMaxHeapSizeInBytes(context)
            // Multiplying by 10000, rounding and dividing by 100 keeps two decimals: 50000000 used
            // of 201326592 gives 2483.5, rounded to 2484, shown as 24.84. The divisor is the heap
            // limit capped by getMaxHeapSizeInBytes.
            heapUsedPercent = Math.round(heapUsed * 10000f / heapTotal) / 100f
        } catch (ignored: java.lang.Exception) {
        }
        return heapUsedPercent
    }

    fun getHeapAllocatePercent(): Float {
        var heapAllocatePercent = 0f
        try {
            val heapAllocated: Long = Runtime.getRuntime().totalMemory()
            val heapMax: Long = Runtime.getRuntime().maxMemory()
            // Same two-decimal rounding, over allocated heap against the uncapped
            // Runtime.maxMemory.
            heapAllocatePercent = Math.round(heapAllocated * 10000f / heapMax) / 100f
        } catch (ignored: java.lang.Exception) {
        }
        return heapAllocatePercent
    }

    private fun formatSize(size: Long): String {
        // Divides by 1024 up to three times and labels the result B, K, M or G: 5368709120 bytes
        // gives 5242880 K, then 5120 M, then "5.00G". String.format uses the default locale, so
        // the decimal separator can vary.
        var temp: Float = size.toFloat() * 1f
        var formatter = "%.2f%s";
        var unit: String = "B"
        if (temp >= 1024f) {
            temp /= 1024
            unit = "K"
        }
        if (temp >= 1024) {
            temp /= 1024
            unit = "M"
        }
        if (temp >= 1024) {
            temp /= 1024
            unit = "G"
        }
        return String.format(formatter, temp, unit)
    }

    fun getMaxHeapSizeInBytes(context: Context): Long {
        var maxMemory = Runtime.getRuntime().maxMemory() //maybe modified with largeHeap
        try {
            val mgr = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // memoryClass is the normal per-app heap limit in MB, and shifting left by 20 converts
            // it to bytes, e.g. 256 gives 268435456. A larger maxMemory, as with largeHeap, is
            // capped to this value.
            val defaultMaxMemoryByNormalHeap = (mgr.memoryClass shl 20).toLong()
            if (maxMemory > defaultMaxMemoryByNormalHeap) {
                maxMemory = defaultMaxMemoryByNormalHeap
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return maxMemory
    }

    fun isAppInstalled(context: Context, packagename: String): Boolean {
        return try {
            // Only NameNotFoundException is caught; it means the package is not installed and
            // yields false.
            context.packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    fun closeApp(context: Context, pageName: String) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Asks the system to kill the background processes of the named package; foreground
        // processes are not ended this way.
        manager.killBackgroundProcesses(pageName)
    }

    fun noKeyboard(activity: Activity, editText: EditText) {
        // The window flag keeps the keyboard hidden when the window gains focus, and
        // setShowSoftInputOnFocus(false) stops the EditText from opening it on focus; failures of
        // the reflective call are only printed.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        try {
            val cls = EditText::class.java
            val method = cls.getMethod("setShowSoftInputOnFocus", Boolean::class.java)
            method.isAccessible = true
            method.invoke(editText, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun jumpToAppDetailsSetting(context: Context?): Boolean {
        // Opens the system app-details screen for this package without the new-task flag and
        // returns whether the start succeeded.
        return safeStart(context, getAppDetailSettingsIntent(context), false)
    }

    private fun getAppDetailSettingsIntent(context: Context?): Intent {
        val localIntent = Intent()
        localIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        // With a null context the package part is null but the intent is still built; safeStart
        // then returns false.
        localIntent.data = Uri.fromParts("package", context?.packageName, null)
        return localIntent
    }

    private fun safeStart(context: Context?, intent: Intent, newActivity: Boolean): Boolean {
        val pm = context?.packageManager
        // Counts the activities that can handle the intent; zero matches, a null context or a null
        // package manager skip the start and return false.
        val ris = if (pm != null) pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) else null
        val availableActivityCount = ris?.size ?: 0

        if (availableActivityCount > 0) {
            if (newActivity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            try {
                // A start that throws, such as from a non-Activity context without
                // FLAG_ACTIVITY_NEW_TASK, is swallowed and reported as false.
                context?.startActivity(intent)
                return true
            } catch (ignored: Exception) {
            }
        }
        return false
    }
}

/*
 * Gathers Android helpers for a kiosk-style app: process, service and memory checks, touch and
 * JSON tests, and control over the HOME screen. The HOME path runs through setKioskHomeEnabled,
 * which toggles this package's KioskHomeActivity component, and toHome, which fires the HOME
 * intent. openSystemHomeFromKiosk disables that component before launching HOME and re-enables it
 * later. requestHomeSelectionOnceIfNeeded uses shouldShowHomeResolver and a stored flag to open
 * the launcher chooser once, retrying only after a failed launch. Both pause AppReturnGuard before
 * leaving the app.
 */
package com.syravio.temon_base.helper.util

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.MotionEvent
import android.view.View
import java.util.Random
import org.json.JSONObject

object AppUtil {
    /**
     * Preference file and key that record whether the HOME chooser has already been opened.
     */
    private const val KIOSK_HOME_PROMPT_PREFS = "kiosk_home_prompt_prefs"
    private const val KEY_HOME_PROMPT_REQUESTED = "home_prompt_requested"
    /**
     * Appended to the package name to form the class name of the HOME component.
     */
    private const val KIOSK_HOME_ALIAS_NAME = "KioskHomeActivity"
    /**
     * Delay, in milliseconds, before the kiosk HOME component is enabled again after the system
     * home has been opened.
     */
    private const val RESTORE_KIOSK_HOME_DELAY_MS = 3000L

    /** 判断当前 HOME activity 是否是系统的 ResolverActivity */
    private fun isResolverActivity(resolveInfo: ResolveInfo): Boolean {
        val activityInfo = resolveInfo.activityInfo
        val packageName = activityInfo?.packageName ?: ""
        val className = activityInfo?.name ?: ""
        // Counts as the chooser when the activity belongs to the android package or its class name
        // ends in ResolverActivity.
        return packageName == "android" || className == "com.android.internal.app.ResolverActivity" || className.endsWith(".ResolverActivity")
    }

    private fun shouldShowHomeResolver(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
        }
        // 找到系统“主屏幕”intent 所解析到的 activity
        val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?: return false
        if (!isResolverActivity(resolveInfo)) {
            // 系统已有默认桌面，不会弹出选择框
            return false
        }

        // 判断有没有第三方 launcher 和 本应用 launcher
        val homeResolveInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val hasSelfLauncher = homeResolveInfoList.any { it.activityInfo?.packageName == context.packageName }
        val hasOtherLauncher = homeResolveInfoList.any { it.activityInfo?.packageName != context.packageName }
        // True only when the chooser would list both this package and at least one other package.
        return hasSelfLauncher && hasOtherLauncher
    }

    /** 生成 4 位数字字符串，不足 4 位时前面补 0 */
    fun generateFourDigitNumber(): String {
        // 1. 生成一个0-9999的随机数
        val randomNumber = Random().nextInt(10000)
        // 2. 左侧用 0 填充到 4 位
        return randomNumber.toString().padStart(4, '0')
    }

    /** 获取内存占用状态 */
    fun getMemoryStatus(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // totalPss is in kilobytes, so dividing by 1024 gives megabytes; for example 51200 becomes
        // 50.00M. An empty result, a negative value or an exception gives 0.0.
        val pi: Double = try {
            run {
                val memInfo = activityManager.getProcessMemoryInfo(intArrayOf(Process.myPid()))
                if (memInfo.isNotEmpty()) {
                    val totalPss = memInfo[0].totalPss
                    return@run if (totalPss >= 0) totalPss / 1024.0 else 0.0
                }
                0.0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0.0
        }

        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        println("availMem-->" + memoryInfo.availMem)         // 系统剩余内存 (B)
        println("totalMem-->" + memoryInfo.totalMem)
        println("threshold-->" + memoryInfo.threshold)       // 系统内存的临界值,低于该值,系统会强制杀死一部分进程。
        println("lowMemory-->" + memoryInfo.lowMemory)

        // Byte counts are divided by 1024 twice to get whole megabytes, and the usage rate is
        // (total − available) divided by total, as a percentage.
        val totalMb = memoryInfo.totalMem / 1024 / 1024
        val usedMb = (memoryInfo.totalMem - memoryInfo.availMem) / 1024 / 1024
        return "程序使用：${"%.2f".format(pi)}M\n " +
                "系统相关\n 总内容：${totalMb}M\n " +
                "已使用：${usedMb}M\n " +
                "使用率：${"%.2f".format(usedMb.toDouble() * 100.0 / totalMb.toDouble())}%\n " +
                "临界值：${memoryInfo.threshold / 1024 / 1024}M\n" +
                "内存不足：${if (memoryInfo.lowMemory) '是' else '否'}\n "

    }

    /** 应用是否运行在前台 */
    fun isAppInForeground(context: Context?): Boolean {
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list means nothing matched, so false is returned.
        val infos = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (info in infos) {
            // Only a foreground process counts; the process name comparison ignores case.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                packageName.equals(info.processName, ignoreCase = true)) return true
        }
        return false
    }

    /** APP 是否正在运行 */
    fun isAppRunning(context: Context?, packageName: String?): Boolean {
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val infos = activityManager.runningAppProcesses
        	if (infos!=null) {
            for (info in infos) {
                // Matches only a process whose name equals the package name exactly, case
                // included.
                if (info.processName == packageName) {
                    return true
                }
            }
        }
        return false
    }

    /** 判断是否为 json */
    fun isJson(content: String?): Boolean {
        try {
            // Only a JSON object is accepted; an array such as [1], or any text that fails to
            // parse, returns false.
            JSONObject(content)
            return true
        } catch (e: Exception) { }
        return false
    }

    /** 服务是否在运行 */
    fun isServiceRunning(context: Context, serviceName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running service, and the match is made on the full class
        // name.
        val runningServiceList = activityManager.getRunningServices(Int.MAX_VALUE)
        for (service in runningServiceList) {
            if (serviceName == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * 判断点击位置是否在 [v] 之外，用于点击编辑框之外的地方时隐藏键盘
     * [v] 为 null 时返回 false
     * @param v 焦点
     * @param event 点击事件
     *
     */
    fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        if (v != null) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]

            val bottom = top + v.height
            val right = left + v.width
            // location holds window coordinates, and the strict comparisons count edge touches as
            // outside; for a view at (100, 200) sized 300x50, a touch with x = 100 hides the
            // keyboard, but a touch at (150, 220) does not.
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return false
    }

    /** 判断当前页面是否是指定 Activity */
    fun isTopActivity(context: Context, TAG: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTaskInfos = activityManager.getRunningTasks(1)
        // Only the top task is read, and the match is a substring test, so TAG "Main" also matches
        // MyMainActivity.
        val cn = runningTaskInfos[0].topActivity
        return cn != null && cn.className.contains(TAG)
    }

    /**
     * 开放给用户进入真正 Android 系统的方法。
     *
     * 正常情况下 HOME 是 KioskHomeActivity，本方法会临时禁用该入口，让系统重新完成
     * HOME 解析，从而进入真正的 Android 系统桌面。
     */
    fun openSystemHomeFromKiosk(context: Context) {
        AppReturnGuard.pauseForMaintenance()
        // Disabling the kiosk HOME component first makes the HOME intent resolve to another
        // launcher; changed is true when the setting call did not throw.
        val changed = setKioskHomeEnabled(context, false)
        try {
            toHome(context)
            // Re-enabling is delayed so the system home opens before the kiosk component returns,
            // and it is scheduled only when the disable went through.
            if (changed) {
                Handler(Looper.getMainLooper())
                    .postDelayed({ setKioskHomeEnabled(context, true) }, RESTORE_KIOSK_HOME_DELAY_MS)
            }
        } catch (e: Exception) {
            // If launching fails, the component is enabled again at once and the error is shown.
            if (changed) setKioskHomeEnabled(context, true)
            ToastUtil.show(context, "打开系统桌面失败：${e.message ?: e.javaClass.simpleName}")
        }
    }


    fun requestHomeSelectionOnceIfNeeded(context: Context): Boolean {
        val appContext = context.applicationContext
        // Each check exits early: this app is already the default home, no chooser is expected, or
        // the prompt was already requested.
        if (AppReturnGuard.isCurrentDefaultHome(appContext)) return false
        if (!shouldShowHomeResolver(appContext)) return false
        val prefs = appContext.getSharedPreferences(KIOSK_HOME_PROMPT_PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_HOME_PROMPT_REQUESTED, false)) return false
        // The flag is written before launching so a second call does not prompt again; it is
        // cleared on failure so a later call can retry.
        prefs.edit().putBoolean(KEY_HOME_PROMPT_REQUESTED, true).apply()
        AppReturnGuard.pauseForHomeSelectionIfNeeded(appContext)
        // Returns true only when the HOME intent was started.
        return try {
            toHome(appContext)
            true
        } catch (e: Exception) {
            prefs.edit().putBoolean(KEY_HOME_PROMPT_REQUESTED, false).apply()
            ToastUtil.show(appContext, "打开默认桌面选择失败：${e.message ?: e.javaClass.simpleName}")
            false
        }
    }


    fun setKioskHomeEnabled(context: Context, enabled: Boolean): Boolean {
        val component = ComponentName(context.packageName, "${context.packageName}.$KIOSK_HOME_ALIAS_NAME")
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        return try {
            // DONT_KILL_APP keeps the process running while the component state changes; true
            // means only that the call did not throw.
            context.packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 启动系统桌面（HOME intent）。 */
    fun toHome(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // NEW_TASK lets the launch work from a non-Activity context, such as the application
        // context passed by requestHomeSelectionOnceIfNeeded.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}

package com.syravio.temon_base.helper.util

import android.content.Context
import android.content.Intent

/**
 * 系统导航与状态栏细节守护工具。
 */
object SystemNavigationGuard {

    private const val TAG = "SystemNavigationGuard"
    private const val STATUS_BAR_SERVICE = "statusbar"
    private const val DISABLE_NONE = 0x00000000
    private const val DISABLE_RECENT = 0x01000000
    private const val DISABLE_SEARCH = 0x02000000
    private const val DISABLE_HOME = 0x00000020
    private const val DISABLE_EXPAND = 0x00000001

    /**
     * Once any reflective call fails, this stays false for the life of the process, so later
     * disable and restore calls both do nothing.
     */
    @Volatile
    private var statusBarControlAvailable: Boolean = true

    private fun setStatusBarDisableFlags(context: Context, flags: Int) {
        if (!statusBarControlAvailable) return
        try {
            // A missing service returns without clearing the availability flag, so later calls
            // still try again.
            val service = context.getSystemService(STATUS_BAR_SERVICE) ?: return
            val disableMethod = service.javaClass.getMethod(
                "disable",
                Int::class.javaPrimitiveType
            )
            disableMethod.invoke(service, flags)
        } catch (throwable: Throwable) {
            statusBarControlAvailable = false
            Logger.w(TAG, "状态栏按键控制不可用：${throwable.message ?: throwable.javaClass.simpleName}")
        }
    }

    /**
     * 屏蔽 Home/最近任务/搜索按钮以及状态栏展开。
     */
    fun disableHomeAndRecents(context: Context) {
        // The combined mask is 0x01000000 | 0x00000020 | 0x02000000 | 0x00000001 = 0x03000021.
        val combinedDisableFlags = DISABLE_RECENT or DISABLE_HOME or DISABLE_SEARCH or DISABLE_EXPAND
        setStatusBarDisableFlags(context, combinedDisableFlags)
    }

    /**
     * 恢复 Home/最近任务按钮功能。
     */
    fun restoreHomeAndRecents(context: Context) {
        // Zero clears every flag, including search and status bar expansion, not only home and
        // recents.
        setStatusBarDisableFlags(context, DISABLE_NONE)
    }

    /**
     * 关闭系统对话框。
     */
    fun closeSystemDialogs(context: Context) {
        // Any failure to send the broadcast is swallowed, so callers get no signal that dialogs
        // stayed open.
        try {
            val closeDialogsIntent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            context.sendBroadcast(closeDialogsIntent)
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * 尝试停止系统 App 切换。
     */
    fun stopAppSwitches() {
        try {
            val activityManagerClass = Class.forName("android.app.ActivityManagerNative")
            val defaultMethod = activityManagerClass.getMethod("getDefault")
            val activityManagerObject = defaultMethod.invoke(null)
            // A null default manager is skipped silently, the same as a reflection failure.
            if (activityManagerObject != null) {
                val stopSwitchMethod = activityManagerObject.javaClass.getMethod("stopAppSwitches")
                stopSwitchMethod.invoke(activityManagerObject)
            }
        } catch (_: Throwable) {
            // ignore
        }
    }
}

package com.syravio.temon_base.helper.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * Kiosk return guard: while enabled, brings the app's task back to the front when the user or
 * another app moved it away. Maintenance work (installing, system settings, picking the home app)
 * pauses it for a while.
 */
object AppReturnGuard {
    private const val TAG = "AppReturnGuard"
    private const val DEFAULT_PAUSE_MS = 5 * 60 * 1000L
    private const val HOME_SELECTION_PAUSE_MS = 60 * 1000L
    private const val USER_LEAVE_RETURN_DELAY_MS = 500L

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var enabled = false

    @Volatile
    private var pausedUntil = 0L

    @Volatile
    private var startedActivities = 0

    private var initialized = false

    /** Counts the started activities so that [isAppVisible] knows whether the app is on screen. */
    fun init(application: Application) {
        synchronized(this) {
            if (initialized) return
            initialized = true
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { if (startedActivities > 0) startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun enableGuard() {
        enabled = true
    }

    fun disableGuard() {
        enabled = false
    }

    fun isAppVisible(): Boolean = startedActivities > 0

    /** Stops the guard from pulling the app back for [durationMs]; a later, longer pause wins. */
    fun pauseForMaintenance(durationMs: Long = DEFAULT_PAUSE_MS) {
        val until = SystemClock.elapsedRealtime() + durationMs
        if (until > pausedUntil) pausedUntil = until
    }

    fun isPausedForMaintenance(): Boolean = SystemClock.elapsedRealtime() < pausedUntil

    /**
     * Brings the app's task to the front. Returns false when the guard is off or paused, the app
     * is already visible, or the start failed.
     */
    fun requestReturnToApp(context: Context, reason: String): Boolean {
        if (!enabled || isPausedForMaintenance() || isAppVisible()) return false
        val appContext = context.applicationContext
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        return try {
            appContext.startActivity(intent)
            Log.i(TAG, "return to app requested: $reason")
            true
        } catch (e: Exception) {
            Log.w(TAG, "return to app failed: ${e.message}")
            false
        }
    }

    /** Called when the user leaves an activity (home key): the app is brought back shortly after. */
    fun returnToAppFromUserLeave(activity: Activity) {
        if (!enabled || isPausedForMaintenance()) return
        val appContext = activity.applicationContext
        handler.postDelayed({ requestReturnToApp(appContext, "user_leave") }, USER_LEAVE_RETURN_DELAY_MS)
    }

    /** True when this app is the default home app. */
    fun isCurrentDefaultHome(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val info = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return info?.activityInfo?.packageName == context.packageName
    }

    /** Pauses the guard while the system's home chooser is shown, unless this app is already home. */
    fun pauseForHomeSelectionIfNeeded(context: Context) {
        if (!isCurrentDefaultHome(context)) pauseForMaintenance(HOME_SELECTION_PAUSE_MS)
    }
}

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
 * Return guard of the kiosk: while enabled, leaving the app (home key, another app in front)
 * brings the app's task back to the front, unless the guard is paused for maintenance
 * (installer, system settings, home selection).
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

    private var registeredApp: Application? = null

    /** Counts the app's started activities, so [isAppVisible] knows whether the app is in front. */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
        }

        override fun onActivityStopped(activity: Activity) {
            if (startedActivities > 0) startedActivities--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    fun init(application: Application) {
        if (registeredApp === application) return
        registeredApp?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        startedActivities = 0
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        registeredApp = application
    }

    fun enableGuard() {
        enabled = true
    }

    fun disableGuard() {
        enabled = false
        handler.removeCallbacksAndMessages(null)
    }

    fun pauseForMaintenance(durationMillis: Long = DEFAULT_PAUSE_MS) {
        pausedUntil = SystemClock.elapsedRealtime() + durationMillis.coerceAtLeast(0L)
        Log.i(TAG, "return guard paused for ${durationMillis}ms")
    }

    fun isPausedForMaintenance(): Boolean = SystemClock.elapsedRealtime() < pausedUntil

    fun isAppVisible(): Boolean = startedActivities > 0

    /**
     * Brings the app's task to the front, the way its launcher icon does (an existing task is
     * resumed, otherwise the launcher activity starts). Returns false when the guard is off or
     * paused, or when nothing could be started.
     */
    fun requestReturnToApp(context: Context, reason: String): Boolean {
        if (!enabled || isPausedForMaintenance()) return false
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return false
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return try {
            context.startActivity(launchIntent)
            Log.i(TAG, "return to app requested: reason=$reason")
            true
        } catch (e: Exception) {
            Log.w(TAG, "return to app failed: reason=$reason, error=${e.message}")
            false
        }
    }

    /**
     * Called from onUserLeaveHint: once the activity has left the screen, the app is brought back
     * unless it is visible again or the guard is paused meanwhile.
     */
    fun returnToAppFromUserLeave(activity: Activity) {
        if (!enabled || isPausedForMaintenance()) return
        val appContext = activity.applicationContext
        handler.postDelayed({
            if (!isAppVisible()) requestReturnToApp(appContext, "user_leave")
        }, USER_LEAVE_RETURN_DELAY_MS)
    }

    /** While another app is the default home, the system asks the user to choose one: allow that. */
    fun pauseForHomeSelectionIfNeeded(context: Context) {
        if (!isCurrentDefaultHome(context)) pauseForMaintenance(HOME_SELECTION_PAUSE_MS)
    }

    fun isCurrentDefaultHome(context: Context): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = context.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolved?.activityInfo?.packageName == context.packageName
    }
}

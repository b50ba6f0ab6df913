package com.syravio.temon_base.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.syravio.temon_base.helper.util.AppReturnGuard

/**
 * Checks every second whether the app has left the screen and, through [AppReturnGuard], brings
 * it back. Needs a `<service>` entry in the manifest.
 */
class AppReturnGuardService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    private val check = object : Runnable {
        override fun run() {
            try {
                AppReturnGuard.requestReturnToApp(this@AppReturnGuardService, "guard_service")
            } catch (e: Exception) {
                Log.w(TAG, "guard check failed: ${e.message}")
            } finally {
                handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(check)
        handler.postDelayed(check, CHECK_INTERVAL_MS)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AppReturnGuardService"
        private const val CHECK_INTERVAL_MS = 1000L

        fun start(context: Context) {
            try {
                context.applicationContext.startService(Intent(context.applicationContext, AppReturnGuardService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "start failed: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.applicationContext.stopService(Intent(context.applicationContext, AppReturnGuardService::class.java))
        }
    }
}

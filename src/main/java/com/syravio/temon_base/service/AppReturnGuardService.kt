package com.syravio.temon_base.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.syravio.temon_base.helper.util.AppReturnGuard

/**
 * Keeps checking, while it runs, that the app is in front; when it is not (and the guard is not
 * paused for maintenance) it asks [AppReturnGuard] to bring the app back.
 */
class AppReturnGuardService : Service() {

    private val handler = Handler(Looper.getMainLooper())

    private val checkRunnable = object : Runnable {
        override fun run() {
            if (!AppReturnGuard.isAppVisible() && !AppReturnGuard.isPausedForMaintenance()) {
                AppReturnGuard.requestReturnToApp(this@AppReturnGuardService, "guard_service")
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(checkRunnable)
        handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(checkRunnable)
        super.onDestroy()
    }

    companion object {
        private const val CHECK_INTERVAL_MS = 3000L

        fun start(context: Context) {
            context.startService(Intent(context, AppReturnGuardService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AppReturnGuardService::class.java))
        }
    }
}

/*
 * Keeps a foreground service alive that, every 200 ms on the main thread, checks whether the app
 * is visible and, if it is not, asks AppReturnGuard to bring the original task back. Startup runs
 * in a fixed order: onCreate creates the channel and posts the ongoing notification through
 * startForeground, onStartCommand enables the guard and restarts the self-rescheduling check, and
 * onDestroy removes it. AppReturnGuard holds the shared state this loop reads: the maintenance
 * pause, app visibility and the return request itself. Callers go through the companion start(),
 * so a failed start is only logged.
 */
package vi.com.temon.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.syravio.temon_base.helper.util.AppReturnGuard
import com.syravio.temon_base.helper.util.Logger

import vi.com.temon.R
import vi.com.temon.ui.MainActivity

/**
 * 前台守护服务：通过定时回前台校验来辅助拉回原任务。
 */
class TimerForegroundService : Service() {
    /**
     * Bound to the main looper, so every check and every AppReturnGuard call made by it runs on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val channelId = "temon_return_guard"
    private val notificationId = 12345
    /**
     * Measured from the end of one run to the start of the next, so the real period is 200 ms plus
     * the time the check itself takes.
     */
    private val intervalMillis = 200L

    private val checkRunnable = object : Runnable {
        /**
         * 定时校验回前台状态。
         */
        override fun run() {
            try {
                checkAndReturnToApp()
            } catch (e: Exception) {
                Logger.w(
                    "TimerForegroundService",
                    "前台守护检查失败：" + (e.message ?: e.javaClass.simpleName)
                )
            } finally {
                // Rescheduling in finally keeps the loop alive even when a check throws; only
                // removeCallbacks in startChecking or stopChecking ends it.
                handler.postDelayed(this, intervalMillis)
            }
        }
    }

    companion object {
        /**
         * 尝试启动前台守护服务，失败时不影响主流程。
         */
        fun start(context: Context) {
            val appContext = context.applicationContext
            val intent = Intent(appContext, TimerForegroundService::class.java)
            try {
                // From API 26 a service started this way must call startForeground soon after,
                // which onCreate does; an exception from either start call is caught and logged,
                // so the caller carries on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(intent)
                } else {
                    appContext.startService(intent)
                }
            } catch (e: Exception) {
                Logger.w(
                    "TimerForegroundService",
                    "启动前台守护服务失败：" + (e.message ?: e.javaClass.simpleName)
                )
            }
        }
    }

    /**
     * 绑定服务时不需要返回 Binder。
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * 创建通知渠道并启动前台服务。
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // onCreate runs once per service instance, so repeated start() calls reuse this
        // notification instead of posting it again.
        startForeground(notificationId, buildNotification())
    }

    /**
     * 释放定时任务，避免服务销毁后仍在运行。
     */
    override fun onDestroy() {
        super.onDestroy()
        stopChecking()
    }

    /**
     * 服务每次启动后开启守护与定时检测。
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command; with START_STICKY the system may recreate the service with
        // a null intent, which this method never reads.
        AppReturnGuard.enableGuard()
        startChecking()
        return START_STICKY
    }

    /**
     * 检测当前是否停留在本应用，必要时请求拉回原任务。
     */
    private fun checkAndReturnToApp() {
        // A maintenance pause skips only this round; the loop keeps running, so checks resume as
        // soon as the pause ends.
        if (AppReturnGuard.isPausedForMaintenance()) {
            return
        }
        if (isOwnAppOnTop()) {
            return
        }
        // Passes "foreground_service" as the caller label and logs only when the guard reports
        // that it issued a request.
        if (AppReturnGuard.requestReturnToApp(this, "foreground_service")) {
            Logger.i("TimerForegroundService", "检测到应用离开前台，已请求拉回原任务")
        }
    }

    /**
     * 构建前台通知，保证守护服务运行中。
     */
    private fun buildNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from outside an activity context;
            // REORDER_TO_FRONT moves an existing MainActivity forward instead of stacking a new
            // one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.return_guard_title))
            .setContentText(getString(R.string.return_guard_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    /**
     * 创建通知渠道（Android 8.0+）。
     */
    private fun createNotificationChannel() {
        // The channel has to exist before startForeground posts on API 26+, which is why onCreate
        // calls this first; creating it again with the same id adds no duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                getString(R.string.return_guard_channel_name),
                NotificationManager.IMPORTANCE_MIN
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * 为 PendingIntent 适配不可变标志。
     */
    private fun withImmutableFlag(baseFlags: Int): Int {
        // FLAG_IMMUTABLE exists only from API 23, so older versions keep the base flags unchanged.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            baseFlags or PendingIntent.FLAG_IMMUTABLE
        } else {
            baseFlags
        }
    }

    /**
     * 判断当前是否停留在本应用中。
     */
    private fun isOwnAppOnTop(): Boolean {
        return AppReturnGuard.isAppVisible()
    }

    /**
     * 启动定时校验逻辑。
     */
    private fun startChecking() {
        // Removing before posting means repeated onStartCommand calls still leave a single loop,
        // for example two start() calls give one check every 200 ms, not two.
        handler.removeCallbacks(checkRunnable)
        handler.post(checkRunnable)
    }

    /**
     * 停止定时校验逻辑。
     */
    private fun stopChecking() {
        handler.removeCallbacks(checkRunnable)
    }
}

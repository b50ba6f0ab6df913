/*
 * Starts LaunchActivity in a new task whenever a broadcast arrives, unless
 * App.crashGuard.isCrashLoop reports true.
 */
package vi.com.temon.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import vi.com.temon.app.App
import vi.com.temon.ui.LaunchActivity

/**
 * 收到广播后，若未处于 crash 循环则启动 LaunchActivity。
 */
class AutoStartReceiver : BroadcastReceiver() {

    companion object {
        const val BOOT_COMPLETED_ACTION = Intent.ACTION_BOOT_COMPLETED
    }

    /**
     * The action is never checked, so any broadcast routed here, not only BOOT_COMPLETED_ACTION,
     * leads to a launch.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (App.crashGuard.isCrashLoop(context)) {
            return
        }
        val launchIntent = Intent(context, LaunchActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(launchIntent)
    }
}

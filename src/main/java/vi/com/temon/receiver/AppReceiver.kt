/*
 * Handles package add, replace and remove broadcasts. Each branch logs and toasts the affected
 * package name, then returns, so at most one branch runs. Only the replace branch does more: it
 * compares the replaced package with this app's own package name and, on a match, calls
 * App.crashGuard.clearCrashState and starts LaunchActivity as a new task.
 */
package vi.com.temon.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast

import com.syravio.temon_base.helper.util.Logger

import vi.com.temon.app.App
import vi.com.temon.ui.LaunchActivity

class AppReceiver : BroadcastReceiver() {
    val TAG = AppReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {

        if (TextUtils.equals(intent.action, Intent.ACTION_PACKAGE_ADDED)) {
            // The package name is the scheme-specific part of the data URI, so package:a.b.c
            // yields a.b.c.
            val packageName = intent.data!!.schemeSpecificPart
            Logger.e(TAG, "----安装成功----$packageName")
            Toast.makeText(context, "安装成功$packageName", Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.equals(intent.action, Intent.ACTION_PACKAGE_REPLACED)) {
            val packageName = intent.data!!.schemeSpecificPart
            Logger.e(TAG, "----替换成功----$packageName")
            val mPackageName = context.applicationContext.packageName
            Logger.e(TAG, "----当前包名----$mPackageName")
            Toast.makeText(context, "替换成功$packageName", Toast.LENGTH_LONG).show()
            // 只有当替换的应用就是本应用时，才重启
            if (mPackageName == packageName) {
                // This is called before startActivity, so the state is already cleared by the time
                // LaunchActivity starts.
                App.crashGuard.clearCrashState(context)
                val intentLaunch = Intent(context, LaunchActivity::class.java).apply {
                    action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intentLaunch)
            }
            return
        }

        if (TextUtils.equals(intent.action, Intent.ACTION_PACKAGE_REMOVED)) {
            val packageName = intent.data!!.schemeSpecificPart
            Logger.e(TAG, "----卸载成功----$packageName")
            Toast.makeText(context, "卸载成功$packageName", Toast.LENGTH_LONG).show()
            return
        }

    }
}

/*
 * Reacts to Wi-Fi network state changes. Once the attached NetworkInfo reports connected and no
 * crash loop is reported, it shows a toast and, if the app is not in the foreground, restarts
 * LaunchActivity.
 */
package vi.com.temon.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.widget.Toast

import com.syravio.temon_base.helper.util.AppUtil

import vi.com.temon.app.App
import vi.com.temon.ui.LaunchActivity

class WifiReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent makes the safe call yield null, so the broadcast is ignored; inside the
        // branch, intent is smart-cast to non-null.
        if (intent?.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
            val wifiInfo =
                intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
            if (wifiInfo != null) {
                if (wifiInfo.isConnected && context != null && !App.crashGuard.isCrashLoop(context)) {
                    Toast.makeText(context, "Wi-Fi 连接成功", Toast.LENGTH_LONG).show()
                    if (!AppUtil.isAppInForeground(context)) {
                        val start = Intent(context, LaunchActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK removes any existing task before
                        // LaunchActivity starts.
                        start.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                        context.startActivity(start)
                    }
                }
            }
        }
    }
}

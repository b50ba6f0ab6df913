/*
 * Error screen showing the app version, the device IMEI when available, and optional message and
 * hint text from the intent. The fail-code extra, -1 when absent, decides the flow. -1 hides the
 * retry button. Any other value shows the button and calls presenter.startRetry, after which the
 * presenter drives the screen through TipView callbacks: the countdown label, failure routing,
 * opening settings or rebooting. The back key is swallowed.
 */
package vi.com.temon.ui.main

import android.app.ZysjSystemManager
import android.content.Intent
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import d5.AppConfig
import e5.BaseActivity
import f5.TipView
import kotlinx.android.synthetic.main.activity_tip.*
import l5.PayNavigator
import l5.ScreenUtils
import n5.TipPresenter
import q5.SettingsActivity
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.helper.serial.COMHelper

class TipActivity : BaseActivity<TipView, TipPresenter>(), TipView {
    /**
     * -1 means no fail code was passed; initData and routeOnFailure branch on it.
     */
    private var failCode = -1
    private var message: String? = null
    private var hint: String? = null
    private var systemManager: ZysjSystemManager? = null

    override val layoutRes: Int
        get() = R.layout.activity_tip

    override fun initData() {
        // The cast is to a nullable type, so a missing zysj service leaves systemManager null and
        // rebootDevice skips the reboot call.
        systemManager = getSystemService("zysj") as ZysjSystemManager?
        val extras = intent
        failCode = extras.getIntExtra(AppConfig.extraFailCode(), -1)
        message = extras.getStringExtra(AppConfig.extraMessage())
        hint = extras.getStringExtra(AppConfig.extraHint())

        // Runs after message and hint are read, because bindDeviceInfo shows or hides their views
        // from those fields.
        bindDeviceInfo()

        if (failCode == -1) {
            mTvTry.visibility = View.GONE
        } else {
            mTvTry.visibility = View.VISIBLE
            mTvTry.setOnClickListener { goToLaunch(this@TipActivity, it) }
            presenter.startRetry()
        }
    }

    override fun showRetryCountdown(remaining: Long) {
        // For example, remaining = 5 reads 重试(5s).
        mTvTry.text = "重试($remaining" + "s)"
    }

    override fun routeOnFailure() {
        if (failCode == -1) {
            finish()
        }
        // Codes 3, 4 and 5 restart at LaunchActivity; any other code besides -1 leaves this screen
        // open.
        when (failCode) {
            3, 4, 5 -> {
                startActivity(Intent(this, LaunchActivity::class.java))
                finish()
            }
        }
    }

    override fun bindPresenter() {
        binder.attach(this)
    }

    private fun goToLaunch(activity: TipActivity, v: View) {
        activity.startActivity(Intent(activity, LaunchActivity::class.java))
        activity.finish()
    }

    /**
     * 设置设备ID
     */
    fun bindDeviceInfo() {
        var version = "版本号:" + ScreenUtils.getVersionName()
        val deviceId = App.getImei()
        if (!TextUtils.isEmpty(deviceId)) {
            // The IMEI goes on a second line under the version only when it is non-empty.
            version += "\nIMEI:$deviceId"
        }
        mTvDevice.text = version

        if (!TextUtils.isEmpty(message)) {
            mTvMessage.text = message
            mTvMessage.visibility = View.VISIBLE
        } else {
            mTvMessage.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(hint)) {
            mTvHint.text = hint
            mTvHint.visibility = View.VISIBLE
        } else {
            mTvHint.visibility = View.GONE
        }
    }

    override fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun rebootDevice() {
        // Navigates to the payment route and restarts the serial link before asking the system
        // service to reboot.
        PayNavigator.navigate(this, PayNavigator.route())
        COMHelper.restartSerial()
        systemManager?.ZYRebootSys()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}

/*
 * Lets the user switch the app's API base URL between a release host and a test host, and persist
 * the choice. On start the stored net config is compared with the test URL to pick which button is
 * highlighted. The button clicks only change selectedApiUrl and the highlight. Confirming opens a
 * dialog, and only its positive button runs switchEnvironment, which saves and then returns to the
 * main route. Every touch resets the presenter's countdown, and when the countdown expires the
 * screen closes.
 */
package com.syravio.temon_set.ui.activity

import android.content.Context
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MqttConnectProfileManager
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.AppUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import org.koin.core.component.inject
import unnamed.BoardView
import androidx.core.content.ContextCompat
import unnamed.DeviceSettingPresenter
import com.syravio.temon_set.databinding.NetSetBinding
import unnamed.SystemConfig
import unnamed.showToast

@Route(path = "/temon_set/net")
class NetSetActivity : BaseActivity<BoardView, DeviceSettingPresenter, NetSetBinding>(), BoardView {

    override val presenter: DeviceSettingPresenter by inject()
    private var inputKeyBoard: InputMethodManager? = null
    private var mConfigNetBean: ConfigNetBean? = null
    /**
     * Pending environment choice; it is persisted only when the confirm dialog is accepted, so
     * backing out leaves the stored config unchanged.
     */
    private var selectedApiUrl: String? = null

    @JvmField
    @Autowired(name = "centerType")
    var mCenterType: Int = 0

    companion object {
        private const val MAIN_ROUTE = "/main/main"
    }

    override fun getViewBinding(): NetSetBinding {
        return NetSetBinding.inflate(layoutInflater)
    }

    /**
     * ARouter injection must run first: the intent extra under SystemConfig.itCenterTypeKey is
     * read only when the routed "centerType" value left mCenterType at 0.
     */
    override fun initEventAndData() {
        ARouter.getInstance().inject(this)

        if (mCenterType == 0) {
            val intent = intent
            if (intent.hasExtra(SystemConfig.itCenterTypeKey)) {
                mCenterType = intent.getIntExtra(SystemConfig.itCenterTypeKey, 0)
            }
        }

        // Cached for dispatchTouchEvent, which uses it to hide the soft keyboard.
        inputKeyBoard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        initClick()

        mConfigNetBean = mPresenter.netConfig
        // Both sides go through resolveBaseUrl, so any stored value that does not resolve to the
        // test URL, including a missing config, is treated as release.
        val isTestEnv = SystemConfig.resolveBaseUrl(mConfigNetBean?.apiIp) == SystemConfig.testBaseUrl
        selectedApiUrl = if (isTestEnv) SystemConfig.testBaseUrl else SystemConfig.releaseBaseUrl
        // setEnvironmentUi takes "release selected", hence the negation.
        setEnvironmentUi(!isTestEnv)

        // Starts the countdown that drives showTime and onTimeOver.
        mPresenter.startTime()
    }

    private fun initClick() {
        binding.btnRelease.setOnClickListener {
            selectedApiUrl = SystemConfig.releaseBaseUrl
            setEnvironmentUi(true)
        }
        binding.btnTest.setOnClickListener {
            selectedApiUrl = SystemConfig.testBaseUrl
            setEnvironmentUi(false)
        }
        // The save is deferred to the dialog; the negative button just dismisses it with the
        // selection unsaved.
        binding.btnConfirm.setOnClickListener {
            VioDialog.Builder()
                .setMessage("域名设置即将更改，是否确认？")
                .setTitle("操作提示")
                .setPositiveButton("确定") { _, _ -> switchEnvironment() }
                .setNegativeButton("取消", null)
                .show(supportFragmentManager)
        }
    }

    /**
     * Both buttons are first reset to the unselected style, then one is highlighted; without the
     * reset, the previously chosen button would keep its highlight.
     */
    private fun setEnvironmentUi(releaseSelected: Boolean) {
        binding.btnRelease.isJustBorder(true)
        binding.btnRelease.setTextColor(color(R.color.black_common))
        binding.btnRelease.setBgColor(intArrayOf(color(R.color.black_hint), color(R.color.black_line)))

        binding.btnTest.isJustBorder(true)
        binding.btnTest.setTextColor(color(R.color.black_common))
        binding.btnTest.setBgColor(intArrayOf(color(R.color.black_hint), color(R.color.black_line)))

        if (releaseSelected) {
            binding.btnRelease.isJustBorder(false)
            binding.btnRelease.setTextColor(color(R.color.white))
            binding.btnRelease.setBgColor(intArrayOf(color(R.color.app_blue), color(R.color.app_blue_light)))
        } else {
            binding.btnTest.isJustBorder(false)
            binding.btnTest.setTextColor(color(R.color.white))
            binding.btnTest.setBgColor(intArrayOf(color(R.color.app_blue), color(R.color.app_blue_light)))
        }
    }

    private fun color(colorResId: Int): Int {
        return ContextCompat.getColor(this, colorResId)
    }

    internal fun switchEnvironment() {
        val apiUrl = SystemConfig.resolveBaseUrl(selectedApiUrl)
        // The current URL is re-read from the presenter and normalised the same way, so picking
        // the environment already in use skips saving and the MQTT reset but still toasts and goes
        // home.
        val currentApiUrl = SystemConfig.resolveBaseUrl(mPresenter.netConfig?.apiIp)
        if (apiUrl != currentApiUrl) {
            saveApiUrl(apiUrl)
            Logger.i(
                "NetSetActivity",
                "域名已保存，回首页重新获取MQTT连接配置",
            )
            // Resets the MQTT connection profile and disconnects, only when the host actually
            // changed.
            MqttConnectProfileManager.reset()
            MqttManager.disconnect()
        }

        showToast("保存成功")
        navigateHome()
    }

    private fun navigateHome() {
        ARouter.getInstance()
            .build(MAIN_ROUTE)
            .navigation(this)
        // Finishing after the navigation removes this screen from the back stack.
        finish()
    }

    private fun saveApiUrl(apiUrl: String?) {
        // Falls back to a fresh ConfigNetBean when none was loaded, so a save still happens with
        // no stored config.
        mConfigNetBean = mConfigNetBean ?: ConfigNetBean().also {
            mConfigNetBean = it
        }
        mConfigNetBean?.apiIp = apiUrl
        mConfigNetBean?.let { mPresenter.saveNetConfig(it) }
    }

    /**
     * Countdown expiry closes the screen without saving.
     */
    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        binding.mToolBar.setSubtitle(time ?: "")
    }

    override fun onPause() {
        super.onPause()
        // The presenter's isPaused flag follows the activity's pause/resume state.
        mPresenter.isPaused = true
    }

    override fun onResume() {
        super.onResume()
        mPresenter.isPaused = false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch restarts the inactivity countdown before the event is handled.
        mPresenter.resetCountdown()

        if (ev.action == MotionEvent.ACTION_DOWN) {
            // On ACTION_DOWN the keyboard is hidden only if AppUtil.isShouldHideKeyboard agrees
            // for the toolbar, the window is not set to SOFT_INPUT_STATE_HIDDEN, and some view
            // holds focus.
            val v = binding.mToolBar
            if (AppUtil.isShouldHideKeyboard(v, ev)
                && window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && currentFocus != null
            ) {
                inputKeyBoard?.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        // The event is always passed on, so hiding the keyboard does not consume the touch.
        return super.dispatchTouchEvent(ev)
    }
}

/*
 * Device-settings screen that toggles test-model, no-serial and demo flags, clears cached data,
 * and opens the network settings route. Each switch reloads the presenter's dev config, or a
 * default ConfigDevBean when none exists, then changes one flag and saves the whole bean. Turning
 * demo mode on needs confirmation in a dialog, while turning it off saves at once. Touches reset
 * the presenter's countdown, and expiry closes the screen.
 */
package com.syravio.temon_set.ui.activity

import android.view.MotionEvent
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.widget.LogView
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import org.koin.core.component.inject
import unnamed.BoardView
import unnamed.DeviceSettingPresenter
import com.syravio.temon_set.databinding.OtherSetBinding

@Route(path = "/temon_set/other")
class OtherSetActivity : BaseActivity<BoardView, DeviceSettingPresenter, OtherSetBinding>(),
    BoardView {

    override val presenter: DeviceSettingPresenter by inject()

    override fun getViewBinding(): OtherSetBinding {
        return OtherSetBinding.inflate(layoutInflater)
    }

    override fun initEventAndData() {
        // With no stored config, all three switches start from ConfigDevBean's defaults.
        val config = mPresenter.devConfig ?: ConfigDevBean()
        binding.switchTestModel.setSwitch(config.isTestModel)
        binding.switchNoSerial.setSwitch(config.isNoSerial)
        binding.switchDemoMode.setSwitch(config.isDemoMode)
        initClick()

        mPresenter.startTime()
    }

    fun initClick() {
        binding.switchTestModel.setOnSwitchChangeListener { p ->
            val configDevBean = mPresenter.devConfig ?: ConfigDevBean()
            configDevBean.isTestModel = p
            mPresenter.saveDevConfig(configDevBean)

            if (p) {
                // applicationContext is used because this activity finishes immediately after
                // enabling test model.
                LogView.show(applicationContext)
                finish()
            } else {
                LogView.desView()
            }
        }

        binding.switchNoSerial.setOnSwitchChangeListener { p ->
            val configDevBean = mPresenter.devConfig ?: ConfigDevBean()
            configDevBean.isNoSerial = p
            mPresenter.saveDevConfig(configDevBean)
            // Other components receive the new no-serial value through this event as well as the
            // saved config.
            EventUtil.sendEvent(EventEnum.NO_SERIAL_MODE_CHANGED, p)
        }

        binding.switchDemoMode.setOnSwitchChangeListener { enabled ->
            if (enabled) {
                VioDialog.Builder()
                    .setTitle(getString(R.string.demo_mode_confirm_title))
                    .setMessage(getString(R.string.demo_mode_confirm_message))
                    .setPositiveButton(getString(R.string.demo_mode_enable)) { _, _ ->
                        updateDemoMode(true)
                    }
                    .setNegativeButton(getString(R.string.demo_mode_cancel)) { _, _ ->
                        binding.switchDemoMode.setSwitch(false)
                    }
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .show(supportFragmentManager)
            } else {
                updateDemoMode(false)
            }
        }

        binding.btnClearData.setOnClickListener {
            VioDialog.Builder()
                .setTitle("清空数据")
                .setMessage("是否清空所有缓存数据？")
                .setPositiveButton("确定") { _, _ ->
                    mPresenter.clearLogRecords()
                    mPresenter.clearTempData()
                    ToastUtil.picShow(this@OtherSetActivity, 200, "操作成功")
                }
                .setNegativeButton("取消", null)
                .show(supportFragmentManager)
        }

        binding.btnNetSet.setOnClickListener {
            // Opens the same route that NetSetActivity is registered under.
            ARouter.getInstance()
                .build("/temon_set/net")
                .navigation(this@OtherSetActivity)
        }
    }

    internal fun updateDemoMode(enabled: Boolean) {
        val configDevBean = mPresenter.devConfig ?: ConfigDevBean()
        configDevBean.isDemoMode = enabled
        mPresenter.saveDevConfig(configDevBean)
        // The switch is set to match the saved value, which keeps the UI in step when the change
        // comes from the dialog.
        binding.switchDemoMode.setSwitch(enabled)
    }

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
        mPresenter.isPaused = true
    }

    override fun onResume() {
        super.onResume()
        mPresenter.isPaused = false
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Any touch restarts the inactivity countdown; the event itself is passed on unchanged.
        mPresenter.resetCountdown()
        return super.dispatchTouchEvent(ev)
    }
}

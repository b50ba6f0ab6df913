/*
 * Settings screen with three switches and a countdown run by the presenter. The
 * international-payment switch edits the presenter's config object and hands it back to
 * saveConfig. The nail-machine and coupon switches write straight to preferences. Each touch is
 * reported to the presenter, pause and resume tell it whether the screen is in front, ticks go to
 * the title subtitle, and time-over closes the screen.
 */
package com.syravio.temon_set.ui.activity

import android.view.MotionEvent

import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.databinding.ActivityCustomFuncSetBinding
import com.syravio.temon_set.ui.contract.CustomFuncSetPresenter
import com.syravio.temon_set.ui.contract.CustomFuncSetView

import org.koin.core.component.inject

/**
 * @Description 自定义功能设置页
 */
@Route(path = "/temon_set/custom_func")
class CustomFuncSetActivity : BaseActivity<CustomFuncSetView, CustomFuncSetPresenter, ActivityCustomFuncSetBinding>(), CustomFuncSetView {

    override val presenter: CustomFuncSetPresenter by inject()
    private val preferences: BasePreferencesHelper by inject()
    override fun getViewBinding(): ActivityCustomFuncSetBinding =
        ActivityCustomFuncSetBinding.inflate(layoutInflater)

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs for every touch before normal dispatch, whether or not a child view consumes it.
        mPresenter.onUserInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun initEventAndData() {
        updateConfig()
        binding.itemInternationalPayment.setOnSwitchChangeListener { isSwitchOn ->
            val configInfo = mPresenter.configInfo
            // With no config loaded, the flag is not set and saveConfig still receives null.
            configInfo?.internationalPaymentEnabled = isSwitchOn
            mPresenter.saveConfig(configInfo)
        }
        binding.itemNailMachine.setSwitch(preferences.nailMachineEnabled)
        binding.itemNailMachine.setOnSwitchChangeListener { isSwitchOn ->
            preferences.nailMachineEnabled = isSwitchOn
        }
        binding.itemDouyinCoupon.setSwitch(preferences.douyinCouponEnabled)
        binding.itemDouyinCoupon.setOnSwitchChangeListener { isSwitchOn ->
            preferences.douyinCouponEnabled = isSwitchOn
        }
        // Starts the countdown only after the switches and listeners are in place.
        mPresenter.startTime()
    }

    override fun onPause() {
        super.onPause()
        // Tells the presenter the screen has left the foreground; onResume clears this.
        mPresenter.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        mPresenter.setPaused(false)
    }

    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun showTime(second: String?) {
        super.showTime(second)
        // A null tick clears the subtitle instead of showing text.
        binding.titleBar.setSubtitle(second ?: "")
    }

    override fun updateConfig() {
        // With no config loaded, the switch shows off.
        binding.itemInternationalPayment.setSwitch(mPresenter.configInfo?.internationalPaymentEnabled ?: false)
        binding.itemNailMachine.setSwitch(preferences.nailMachineEnabled)
        binding.itemDouyinCoupon.setSwitch(preferences.douyinCouponEnabled)
    }

}

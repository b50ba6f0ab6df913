/*
 * Sets up a settings screen that fills a spinner with nine numbered labels, labels two buttons and
 * shows a fixed tip text, all driven by a Koin-injected LightSetPresenter. The presenter's timer
 * is started in initEventAndData and paused and resumed with the activity's visibility. Every
 * touch resets the timer, the remaining time appears as the toolbar subtitle, and the activity
 * finishes when the presenter reports the time is over. setCheckLight keeps the three light
 * buttons styled so that at most one shows the yellow gradient.
 */
package com.syravio.temon_set.ui.activity

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_set.R
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import com.syravio.temon_set.databinding.LightSetBinding
import unnamed.LightSetPresenter
import unnamed.LightSetView

@Route(path = "/temon_set/light")
class LightSetActivity : BaseActivity<LightSetView, LightSetPresenter, LightSetBinding>(), LightSetView {

    override val presenter: LightSetPresenter by inject()

    /**
     * Defaults to 1, matching the first spinner label.
     */
    private var mGui: Int = 1
    private var mDBHelper: DBHelper? = null

    private fun initGui() {
        val heightList = ArrayList<String>()
        // 1 until 10 yields 1 through 9, so spinner position 0 holds label 1 and position 8 holds
        // label 9.
        for (i in 1 until 10) {
            heightList.add("第${i}柜")
        }

        val spinnerAdapter =
            ArrayAdapter(this@LightSetActivity, R.layout.item_spinner, heightList)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
        binding.mSpGui.setAdapter(spinnerAdapter)
        binding.mSpGui.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })
    }

    private fun updateServiceStatus() {

    }

    @SuppressLint("SetTextI18n")
    override fun initEventAndData() {
        // Resolved directly from Koin's root scope rather than through inject(), before initGui
        // and initClick run.
        mDBHelper = GlobalContext.get().scopeRegistry.rootScope.get()

        initGui()
        initClick()
        // Starts the idle countdown whose ticks arrive in showTime and whose end arrives in
        // onTimeOver.
        mPresenter.startTime()
        binding.mBtnLight1.setText("光幕类型1")
        binding.mBtnLight2.setText("光幕类型2")
        binding.mTvTips.setText("目前使用102主板\n光幕类型1：电机转一圈\n光幕类型2：电机转动直到有结果，最多7秒")
    }

    private fun initClick() {
    }

    /**
     * Every button is first reset to the white gradient and then only the matching one is
     * recoloured; for example i = 1 leaves mBtnLight0 and mBtnLight2 white and turns mBtnLight1
     * yellow, while null or any value other than 0, 1 or 2 leaves all three white.
     */
    private fun setCheckLight(i: Int?) {
        binding.mBtnLight0.setBgColor(
            intArrayOf(
                resources.getColor(R.color.white),
                resources.getColor(R.color.white_hint)
            )
        )
        binding.mBtnLight1.setBgColor(
            intArrayOf(
                resources.getColor(R.color.white),
                resources.getColor(R.color.white_hint)
            )
        )
        binding.mBtnLight2.setBgColor(
            intArrayOf(
                resources.getColor(R.color.white),
                resources.getColor(R.color.white_hint)
            )
        )

        when (i) {
            0 -> {
                binding.mBtnLight0.setBgColor(
                    intArrayOf(
                        resources.getColor(R.color.app_yellow),
                        resources.getColor(R.color.app_yellow_light)
                    )
                )
            }
            1 -> {
                binding.mBtnLight1.setBgColor(
                    intArrayOf(
                        resources.getColor(R.color.app_yellow),
                        resources.getColor(R.color.app_yellow_light)
                    )
                )
            }
            2 -> {
                binding.mBtnLight2.setBgColor(
                    intArrayOf(
                        resources.getColor(R.color.app_yellow),
                        resources.getColor(R.color.app_yellow_light)
                    )
                )
            }
        }
    }

    override fun getViewBinding(): LightSetBinding {
        return LightSetBinding.inflate(layoutInflater)
    }

    override fun onPause() {
        super.onPause()
        // Tells the presenter the screen is hidden, and onResume clears the flag, so the pause
        // state follows what the user can see.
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

    override fun showTime(time: String?) {
        super.showTime(time)
        // A null time clears the subtitle instead of showing the text "null".
        binding.mToolBar.setSubtitle(time ?: "")
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Called for every touch event before the view hierarchy handles it, so touches that child
        // views consume still reset the timer.
        mPresenter.resetTimer(0)
        return super.dispatchTouchEvent(ev)
    }
}

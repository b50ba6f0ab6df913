/*
 * Lets the user edit the mOutTemp and mOutLift serial fields of the presenter's SerialInfo and
 * save them after a confirm dialog. initEventAndData loads the info, fills the fields, wires the
 * save button and starts the presenter's timer. Every touch resets the presenter's elapsed count,
 * onPause and onResume toggle its paused flag, and onTimeOver closes the screen. On confirm, the
 * info goes back to the presenter, COMHelper.initSerial runs, and the activity finishes.
 */
package com.syravio.temon_set.ui.activity

import android.content.Context
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.helper.util.AppUtil
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.widget.VioDialog
import org.koin.core.component.inject

import com.syravio.temon_set.databinding.ActivityOutSetBinding
import unnamed.EventTimerPresenter
import unnamed.EventView

@Route(path = "/temon_set/out")
class OutSetActivity : BaseActivity<EventView, EventTimerPresenter, ActivityOutSetBinding>(), EventView {

    override val presenter: EventTimerPresenter by inject()
    /**
     * Taken from the presenter in initEventAndData and may be null, in which case initView leaves
     * both fields as they are and the save-time assignments do nothing.
     */
    var mSerialInfo: SerialInfo? = null


    override fun getViewBinding(): ActivityOutSetBinding {
        return ActivityOutSetBinding.inflate(layoutInflater)
    }

    private var inputKeyBoard: InputMethodManager? = null

    override fun initEventAndData() {
        inputKeyBoard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Must run before initView, which reads mSerialInfo to fill the fields.
        mSerialInfo = mPresenter.serialInfo
        initView()
        initClick()
        // The timer starts only after the views and click handling are set up.
        mPresenter.startTime()
    }

    private fun initClick() {
        binding.mBtnSave.setOnClickListener {
            // Checks the temp field first, then the lift field; the first failure shows its toast
            // and stops the save before any value is written.
            if (!binding.mOutTemp.legalEdit()){
                ToastUtil.shortShow(this,"请输入正确的温控版配置")
                return@setOnClickListener
            }
            if (!binding.mOutLift.legalEdit()){
                ToastUtil.shortShow(this,"请输入正确的升降板配置")
                return@setOnClickListener
            }
            // These writes happen before the dialog, but only the confirm branch hands the object
            // back to the presenter.
            mSerialInfo?.tempSerial = binding.mOutTemp.serial
            mSerialInfo?.liftSerial = binding.mOutLift.serial

            VioDialog.Builder().run {
                setTitle("提示")
                setMessage("是否保存修改信息？")
                setNegativeButton("取消", null)
                setPositiveButton("确定"
                ) { _, _ ->
                    mPresenter.serialInfo = mSerialInfo
                    // Runs only after the serial info is saved, and only on confirm.
                    COMHelper.initSerial()
                    ToastUtil.shortShow(this@OutSetActivity, "保存成功")
                    finish()
                }
                show(supportFragmentManager)
            }
        }
    }

    private fun initView() {
        binding.mOutTemp.setFragmentManager(supportFragmentManager)
        mSerialInfo?.tempSerial?.apply { binding.mOutTemp.serial = this }
        binding.mOutLift.setFragmentManager(supportFragmentManager)
        mSerialInfo?.liftSerial?.apply { binding.mOutLift.serial = this }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch event, not only a press, resets the elapsed count, so the timer restarts from
        // the user's latest touch.
        mPresenter.elapsed = 0
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // Only on a press that AppUtil judges should hide the keyboard, measured against
            // mBtnSave, and only when the window's soft input mode is not already hidden.
            if (AppUtil.isShouldHideKeyboard(binding.mBtnSave, ev)) {
                if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    //获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
                    if (currentFocus != null) inputKeyBoard!!.hideSoftInputFromWindow(
                        currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        // The paused flag is set after the base class has handled the pause and cleared again on
        // resume.
        mPresenter.paused = true
    }

    override fun onResume() {
        super.onResume()
        mPresenter.paused = false
    }

    /**
     * When the presenter's timer runs out, the screen closes without saving.
     */
    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        // A null time shows an empty subtitle.
        binding.mToolBar.setSubtitle(time ?: "")
    }
}

/*
 * A screen for lamp box on and off times and manual control commands. initData reads the lamp
 * settings from preferences and shows the open and close times, which are stored as four-character
 * HHmm strings. It then wires the buttons. One time picker listener serves both times; timeTarget
 * records which label was tapped, and the picked time is written back to preferences. Two buttons
 * send a parameter map through COMHelper.otherTemp, and two more send a switch command for the
 * number typed into the input box.
 */
package vi.com.temon.ui.set

import android.app.TimePickerDialog
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import base.BaseActivity

import presentation.TempSetPresenter

import contract.TempSetView

import util.DateUtils

import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.helper.serial.COMHelper
import vi.com.temon.model.bean.LampBean
import vi.com.temon.model.bean.TempSendBean
import vi.com.temon.model.prefs.PreferencesHelper
import vi.com.temon.ui.view.ToolBarLayout
import vi.com.temon.ui.view.effect.EffectColorButton

import widget.ToastUtil

/**
 * 灯箱时间设置
 */
class LampSetActivity : BaseActivity<TempSetView, TempSetPresenter>(), TempSetView {
    /**
     * Set in initData; timeSetListener writes to it, so no picker may fire before initData has
     * run.
     */
    private lateinit var mLampBean: LampBean
    private var prefsHelper: PreferencesHelper? = null
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun getLayoutId(): Int = R.layout.activity_lamp_set

    override fun injectPresenter() {
        component.inject(this)
    }

    override fun initData() {
        prefsHelper = App.appComponent.dataComponent.preferencesHelper
        // The !! throws if the helper is null or holds no lamp settings.
        mLampBean = prefsHelper?.lampBean!!
        val openTimeString = mLampBean.openTime ?: ""
        val closeTimeString = mLampBean.closeTime ?: ""

        // An empty or short value shows a prompt. Otherwise the first two characters are the hour
        // and the rest are the minutes, so "0730" shows as 07:30 and "12345" as 12:345.
        if (TextUtils.isEmpty(openTimeString) || openTimeString.length < 4) {
            (findView(R.id.mTvTimeOpen) as TextView).text = ("设置开灯时间：" + "请设置 ▼")
        } else {
            val houropen = openTimeString.substring(0, 2)
            val minutesopen = openTimeString.substring(2)
            (findView(R.id.mTvTimeOpen) as TextView).text = ("设置开灯时间：" + houropen + ":" + minutesopen + " ▼")
        }

        if (TextUtils.isEmpty(closeTimeString) || closeTimeString.length < 4) {
            (findView(R.id.mTvTimeClose) as TextView).text = ("设置关灯时间：" + "请设置 ▼")
        } else {
            val hourclose = closeTimeString.substring(0, 2)
            val minutesclose = closeTimeString.substring(2)
            (findView(R.id.mTvTimeClose) as TextView).text = ("设置关灯时间：" + hourclose + ":" + minutesclose + " ▼")
        }

        (findView(R.id.mTvTime) as TextView).text = ("当前系统时间：" + DateUtils.formatNow("yyyy-MM-dd HH:mm"))

        bindClicks()
        presenter.start()
    }

    fun bindClicks() {
        (findView(R.id.mTvTimeOpen) as TextView).setOnClickListener {
            // 1 means the open time and 0 the close time. Both dialogs start at the last picked
            // hour and minute, which is 00:00 before any pick.
            timeTarget = 1
            TimePickerDialog(this, timeSetListener, hour, minute, true).show()
        }
        (findView(R.id.mTvTimeClose) as TextView).setOnClickListener {
            timeTarget = 0
            TimePickerDialog(this, timeSetListener, hour, minute, true).show()
        }

        (findView(R.id.mTvOpen) as EffectColorButton).setOnClickListener {
            // Type 1 selects the high third-channel bounds in buildTempParams. The toast reports
            // success without checking a result.
            val tempParams = buildTempParams(1, prefsHelper?.tempSendBean)
            COMHelper.otherTemp(tempParams)
            ToastUtil.showMessage(200, "操作成功")
        }
        (findView(R.id.mTvClose) as EffectColorButton).setOnClickListener {
            val tempParams = buildTempParams(0, prefsHelper?.tempSendBean)
            COMHelper.otherTemp(tempParams)
            ToastUtil.showMessage(200, "操作成功")
        }

        (findView(R.id.mTvOpen102) as EffectColorButton).setOnClickListener {
            val input = (findView(R.id.mEtInput) as EditText).text.toString()
            // Empty or non-numeric input only shows a prompt; otherwise the parsed number is sent
            // with state 1, for on.
            val msg = if (input.toIntOrNull() == null) "请输入开关量" else {
                COMHelper.openSwitch(input.toInt(), 1)
                "操作成功"
            }
            ToastUtil.showToast(msg)
        }
        (findView(R.id.mTvClose102) as EffectColorButton).setOnClickListener {
            val input = (findView(R.id.mEtInput) as EditText).text.toString()
            // Same check as the open button, but sends state 0, for off.
            val msg = if (input.toIntOrNull() == null) "请输入开关量" else {
                COMHelper.openSwitch(input.toInt(), 0)
                "操作成功"
            }
            ToastUtil.showToast(msg)
        }

    }

    /**
     * Always sets wkcmd to 1. Channel 1 and 2 bounds are added only when the bean is non-null and
     * that channel's flag is set. Channel 3 gets fixed bounds: 10/5 for type 0, 40/30 otherwise.
     * For example, type 1 with a null bean gives {wkcmd=1, Upper3=40, Lower3=30}.
     */
    private fun buildTempParams(type: Int, mTempSendBean: TempSendBean?): Map<String, Any?> {
        val params: MutableMap<String, Any?> = HashMap()
        params["wkcmd"] = 1
        if (mTempSendBean != null && mTempSendBean.useT1) {
            params["Upper1"] = mTempSendBean.upper1
            params["Lower1"] = mTempSendBean.lower1
        }
        if (mTempSendBean != null && mTempSendBean.useT2) {
            params["Upper2"] = mTempSendBean.upper2
            params["Lower2"] = mTempSendBean.lower2
        }
        if (type == 0) {
            params["Upper3"] = 10
            params["Lower3"] = 5
        } else {
            params["Upper3"] = 40
            params["Lower3"] = 30
        }
        return params
    }

    /**
     * Shared picker state: which time is being edited, and the last picked values, which seed the
     * next dialog.
     */
    private var timeTarget: Int = 0
    private var hour = 0
    private var minute = 0
    /**
     * The lambda parameters shadow the fields, so the fields are reached through this.
     */
    private val timeSetListener: TimePickerDialog.OnTimeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
        this.hour = hour
        this.minute = minute
        // Pads each part to two digits, so 7 and 5 become "0705", the stored HHmm form that
        // initData splits.
        val hourString = if (hour < 10) "0$hour" else hour.toString()
        val minuteString = if (minute < 10) "0$minute" else minute.toString()
        if (timeTarget == 0) {
            (findView(R.id.mTvTimeClose) as TextView).text = ("设置关灯时间：$hourString:$minuteString ▼")
            this.mLampBean.closeTime = (hourString + minuteString)
        } else {
            (findView(R.id.mTvTimeOpen) as TextView).text = ("设置开灯时间：$hourString:$minuteString ▼")
            this.mLampBean.openTime = (hourString + minuteString)
        }
        // Without a preferences helper, only the label and the in-memory settings change; nothing
        // is persisted.
        if (prefsHelper == null) return@OnTimeSetListener
        prefsHelper!!.lampBean = this.mLampBean
    }

    override fun exitPage() {
        super.exitPage()
        finish()
    }

    override fun onPause() {
        super.onPause()
        presenter.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        presenter.setPaused(false)
    }

    // 触摸屏幕时触发
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs before normal dispatch, so every touch restarts the presenter's idle countdown.
        presenter.resetIdleTimer(0)
        return super.dispatchTouchEvent(ev)
    }

    override fun showSubtitle(subtitle: String?) {
        super.showSubtitle(subtitle)
        (findView(R.id.mToolBar) as ToolBarLayout).setSubtitle(subtitle ?: "")
    }

    // Looks up a view by id, keeping found views in the cache
    fun findView(id: Int): View? {
        val cache = viewCache
        var view = cache[id]
        if (view == null) {
            // Misses are not cached. A null result makes the callers' as casts throw.
            view = findViewById<View>(id)
            if (view != null) {
                cache[id] = view
            }
        }
        return view
    }
}

/*
 * Shows a settings screen where four display options are toggled, two tabs are switched, the
 * window brightness is set with a seek bar, and the result is saved. initView gets one
 * ConfigShowBean from the presenter and keeps it as the shared state. refreshPayIcons paints the
 * four option views from that bean. Each option's click listener flips one boolean in it and
 * repaints its own view. The save button hands the same object back to the presenter and then
 * calls App.reloadConfig, so edits stay in memory until the save dialog is confirmed.
 */
package vi.com.temon.ui.set

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import base.BaseActivity
import contract.LiftView
import util.ScreenUtils
import util.TouchUtil
import presenter.LiftPresenter
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.model.bean.ConfigShowBean
import vi.com.temon.ui.view.effect.EffectColorButton
import widget.DialogBuilderHolder
import widget.ToastUtil

class ShowSetActivity : BaseActivity<LiftView, LiftPresenter>(), LiftView {
    /**
     * Assigned in initView and dereferenced with !! in dispatchTouchEvent.
     */
    private var inputMethodManager: InputMethodManager? = null

    /**
     * The single mutable copy that every toggle edits and that saveConfigShowBean receives; being
     * lateinit, it must not be read before initView assigns it.
     */
    private lateinit var configShowBean: ConfigShowBean

    override fun getLayoutId(): Int {
        // layout resource of this screen
        return 2131492913
    }

    /**
     * configShowBean is assigned before refreshPayIcons reads it, and before any listener bound
     * here can run.
     */
    override fun initView() {
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The !! makes a null result from the presenter fail here, rather than later inside a
        // click listener.
        configShowBean = getPresenter().getConfigShowBean()!!

        bindClickListeners()
        refreshPayIcons()
        initBrightnessSeekBar()
    }

    override fun initInject() {
        getActivityComponent().inject(this)
    }

    /**
     * On each ACTION_DOWN, TouchUtil judges the touch against the back button view. If the
     * keyboard should go, it is hidden from the focused view's window, unless the soft input mode
     * is already SOFT_INPUT_STATE_HIDDEN or nothing has focus. The event is always passed on to
     * super, so normal dispatch continues.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = findViewById<ImageView?>(R.id.mIvBack)
            if (TouchUtil.shouldHideKeyboard(v, ev)) {
                if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (currentFocus != null) {
                        inputMethodManager!!.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Each of the four option views takes its checked or unchecked look from the matching boolean
     * in the bean.
     */
    private fun refreshPayIcons() {
        val uiStyle = configShowBean.uiStyle

        var textView = findViewById<TextView>(R.id.mTvAliPay)
        setPayIconState(textView, configShowBean.showQRAli)
        textView = findViewById<TextView>(R.id.mTvWeChat)
        setPayIconState(textView, configShowBean.showQRWC)
        textView = findViewById<TextView>(R.id.mTvMerge)
        setPayIconState(textView, configShowBean.mergeQR)
        textView = findViewById<TextView>(R.id.mTvWXFace)
        setPayIconState(textView, configShowBean.useWXFace)
    }

    /**
     * Switches a tab between its selected and unselected drawable and text colour; the text
     * colours match those used by setPayIconState, and only the drawables differ.
     */
    private fun setTabState(view: TextView, selected: Boolean) {
        // drawable and color resources for the selected / unselected tab
        var drawableLeft: Int
        var textColor: Int
        if (selected) {
            drawableLeft = 2131558409
            textColor = 2131099678
        } else {
            drawableLeft = 2131558411
            textColor = 2131099694
        }
        view.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
        view.setTextColor(resources.getColor(textColor))
    }

    /**
     * Changes only the view's look; callers must flip the bean flag themselves to keep the two in
     * step.
     */
    private fun setPayIconState(view: TextView, selected: Boolean) {
        // drawable and color resources for the checked / unchecked option
        var drawableLeft: Int
        var textColor: Int
        if (selected) {
            drawableLeft = 2131558410
            textColor = 2131099678
        } else {
            drawableLeft = 2131558412
            textColor = 2131099694
        }
        view.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
        view.setTextColor(resources.getColor(textColor))
    }

    /**
     * 设置屏幕亮度

     * @param brightness 亮度值
     */
    private fun setScreenBrightness(brightness: Int) {
        val lp = window.attributes
        // Worked values: -1 gives -1f, which tells the window to follow the system preference. Any
        // other value of 0 or below is raised to 1, giving 1/255 ≈ 0.004, so the window never goes
        // fully dark. 128 gives ≈ 0.502, and 255 gives 1.0.
        lp.screenBrightness = if (brightness == -1) -1f else (if (brightness <= 0) 1 else brightness).toFloat() / 255
        // Reassigning the attributes is what applies the new brightness to the window.
        window.attributes = lp
    }

    /**
     * 获取屏幕亮度
     */
    private fun getScreenBrightness(): Int {
        var value = 0
        try {
            value = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        return value
    }

    private fun bindClickListeners() {
        var view: View = findViewById<ImageView>(R.id.mIvBack)
        view.setOnClickListener {
            finish()
        }

        view = findViewById<TextView>(R.id.mTvUISet)
        view.setOnClickListener {
            startActivity(Intent(this@ShowSetActivity, UISetActivity::class.java))
        }

        var btnSave = findViewById<EffectColorButton>(R.id.mBtnSave)
        btnSave.setOnClickListener {
            // Saving is refused with a toast while uiStyle is null or empty.
            if (TextUtils.isEmpty(configShowBean.uiStyle)) {
                ToastUtil.showToast("请选择界面样式")
            } else {
                val builder = DialogBuilderHolder.DialogBuilder().setTitle("提示")
                        .setMessage("是否保存当前配置？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定") { _, _ ->
                            getPresenter().saveConfigShowBean(configShowBean)

                            App.getInstance().reloadConfig()
                        }

                builder.show(supportFragmentManager)
            }
        }

        // The product tab selects itself, deselects the channel tab and shows the UI-style entry;
        // the channel tab does the reverse and hides that entry. The starting tab look comes from
        // the layout, since nothing here sets it.
        var tabView = findViewById<TextView>(R.id.mTvProduct)
        tabView.setOnClickListener {
            var tabTv = findViewById<TextView>(R.id.mTvProduct)
            setTabState(tabTv, true)
            tabTv = findViewById<TextView>(R.id.mTvChannel)
            setTabState(tabTv, false)
            tabTv = findViewById<TextView>(R.id.mTvUISet)
            tabTv.setVisibility(View.VISIBLE)
        }

        tabView = findViewById<TextView>(R.id.mTvChannel)
        tabView.setOnClickListener {
            var tabTv = findViewById<TextView>(R.id.mTvProduct)
            setTabState(tabTv, false)
            tabTv = findViewById<TextView>(R.id.mTvChannel)
            setTabState(tabTv, true)
            tabTv = findViewById<TextView>(R.id.mTvUISet)
            tabTv.setVisibility(View.GONE)
        }

        var payIcon = findViewById<TextView>(R.id.mTvAliPay)
        payIcon.setOnClickListener {
            // The view is painted with the opposite of the current flag and then the flag is
            // flipped, so the two stay in step: showQRAli true leads to an unchecked icon and then
            // false.
            if (configShowBean.showQRAli) {
                payIcon = findViewById<TextView>(R.id.mTvAliPay)
                setPayIconState(payIcon, false)
            } else {
                payIcon = findViewById<TextView>(R.id.mTvAliPay)
                setPayIconState(payIcon, true)
            }
            configShowBean.showQRAli = !configShowBean.showQRAli
        }

        payIcon = findViewById<TextView>(R.id.mTvWeChat)
        payIcon.setOnClickListener {
            if (configShowBean.showQRWC) {
                payIcon = findViewById<TextView>(R.id.mTvWeChat)
                setPayIconState(payIcon, false)
            } else {
                payIcon = findViewById<TextView>(R.id.mTvWeChat)
                setPayIconState(payIcon, true)
            }
            configShowBean.showQRWC = !configShowBean.showQRWC
        }

        payIcon = findViewById<TextView>(R.id.mTvMerge)
        payIcon.setOnClickListener {
            if (configShowBean.mergeQR) {
                payIcon = findViewById<TextView>(R.id.mTvMerge)
                setPayIconState(payIcon, false)
            } else {
                payIcon = findViewById<TextView>(R.id.mTvMerge)
                setPayIconState(payIcon, true)
            }
            configShowBean.mergeQR = !configShowBean.mergeQR
        }

        payIcon = findViewById<TextView>(R.id.mTvWXFace)
        payIcon.setOnClickListener {
            // The face option can only change when ScreenUtils.isSerialValid passes; otherwise a
            // dialog shows Build.SERIAL and the flag stays as it was.
            if (!ScreenUtils.isSerialValid()) {
                val builder = DialogBuilderHolder.DialogBuilder().setTitle("开启失败")
                        .setMessage("该设备号码(" + Build.SERIAL + ")不符合规范，无法开启微信人脸支付功能。")
                        .setPositiveButton("我知道了", null)
                builder.show(this@ShowSetActivity.getSupportFragmentManager())
                return@setOnClickListener
            }

            if (configShowBean.useWXFace) {
                payIcon = findViewById<TextView>(R.id.mTvWXFace)
                setPayIconState(payIcon, false)
            } else {
                payIcon = findViewById<TextView>(R.id.mTvWXFace)
                setPayIconState(payIcon, true)
            }
            configShowBean.useWXFace = !configShowBean.useWXFace
        }
    }

    private fun initBrightnessSeekBar() {
        // The seek bar and the window both start from the system brightness. The progress is set
        // before the listener is attached, so that first assignment does not trigger
        // onProgressChanged.
        findViewById<SeekBar>(R.id.mSeekBar).progress = getScreenBrightness()
        setScreenBrightness(getScreenBrightness())

        findViewById<SeekBar>(R.id.mSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so progress changes made in code are applied as well; a
                // progress of 0 becomes 1/255 through the clamp in setScreenBrightness.
                setScreenBrightness(progress);
            }
        })
    }
}

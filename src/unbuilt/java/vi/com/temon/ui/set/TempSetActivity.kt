/*
 * Edits the enable switch and the upper and lower thresholds for three temperature channels, kept
 * in one TempSendBean that is read from and written to preferences. initViews loads the stored
 * bean, or makes a new one when none is stored, fills the three switch icons and six input fields
 * from it, binds click handlers and starts the presenter. The switch handlers change only the
 * in-memory bean and icons. Save parses the fields, stores the bean, sends it through
 * COMHelper.setTemp and pushes its JSON through ConfigSync. Close turns all three channels off,
 * stores that and calls COMHelper.clearTempSet.
 */
package vi.com.temon.ui.set

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.Gson
import e5.BaseActivity
import g5.TempSetView
import j5.ConfigSync
import l5.TouchUtil
import o5.TempSetPresenter
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.helper.serial.COMHelper
import vi.com.temon.model.bean.TempSendBean
import vi.com.temon.model.prefs.PreferencesHelper
import vi.com.temon.ui.view.ToolBarLayout
import vi.com.temon.ui.view.effect.EffectColorButton
import w5.ToastUtil

class TempSetActivity : BaseActivity<TempSetView, TempSetPresenter>(), TempSetView {
    private var preferencesHelper: PreferencesHelper? = null
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Views are kept by id so findViewById runs once per id; a null lookup is not stored, so a
     * later call for that id searches again.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Working copy that the handlers change; it goes back to preferences only on save or close.
     */
    private var tempSendBean: TempSendBean? = null

    override fun onNavigateBack() {
        super.onNavigateBack()
        finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fuction_set_temp
    }

    override fun initViews() {
        preferencesHelper = App.getAppComponent().dataManager().preferencesHelper()
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // With no stored bean, the switches and fields keep their layout defaults and a fresh
        // TempSendBean takes over.
        tempSendBean = preferencesHelper?.tempSendBean
        if (tempSendBean != null) {
            val bean = tempSendBean!!

            // 设置温度使能状态
            findViewCached<ImageView>(R.id.mIvTemp1).setImageResource(
                if (bean.useT1) R.mipmap.icon_switch_on else R.mipmap.icon_switch_off
            )
            findViewCached<ImageView>(R.id.mIvTemp2).setImageResource(
                if (bean.useT2) R.mipmap.icon_switch_on else R.mipmap.icon_switch_off
            )
            findViewCached<ImageView>(R.id.mIvTemp3).setImageResource(
                if (bean.useT3) R.mipmap.icon_switch_on else R.mipmap.icon_switch_off
            )

            // 设置阈值输入框
            findViewCached<EditText>(R.id.mEtUp1).setText(bean.upper1.toString())
            findViewCached<EditText>(R.id.mEtDown1).setText(bean.lower1.toString())
            findViewCached<EditText>(R.id.mEtUp2).setText(bean.upper2.toString())
            findViewCached<EditText>(R.id.mEtDown2).setText(bean.lower2.toString())
            findViewCached<EditText>(R.id.mEtUp3).setText(bean.upper3.toString())
            findViewCached<EditText>(R.id.mEtDown3).setText(bean.lower3.toString())
        } else {
            tempSendBean = TempSendBean()
        }

        // Handlers are bound after tempSendBean is set, so the first click acts on the loaded
        // values.
        bindClickListeners()

        presenter.start()
    }

    override fun injectDependencies() {
        activityComponent.inject(this)
    }

    /**
     * The cast is unchecked, so the type the caller asks for must match the view class declared in
     * the layout.
     */
    private fun <T : View> findViewCached(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        @Suppress("UNCHECKED_CAST")
        return view as T
    }

    private fun bindClickListeners() {
        findViewCached<EffectColorButton>(R.id.mBtnClose).setOnClickListener { clearTempSettings(it) }
        findViewCached<EffectColorButton>(R.id.mBtnSave).setOnClickListener { saveTempSettings(it) }

        findViewCached<ImageView>(R.id.mIvTemp1).setOnClickListener { toggleTemp1(it) }
        findViewCached<ImageView>(R.id.mIvTemp2).setOnClickListener { toggleTemp2(it) }
        findViewCached<ImageView>(R.id.mIvTemp3).setOnClickListener { toggleTemp3(it) }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch resets the presenter's idle time to 0, so any user activity restarts that
        // count.
        presenter.setIdleTime(0)

        if (ev.action == MotionEvent.ACTION_DOWN) {
            val btnClose = findViewCached<EffectColorButton>(R.id.mBtnClose)
            // The keyboard is hidden only on a finger-down, when TouchUtil.shouldHideInput agrees
            // for this touch and the window's soft-input mode is not already
            // SOFT_INPUT_STATE_HIDDEN.
            if (TouchUtil.shouldHideInput(btnClose, ev)
                && window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                // A focused view is needed to supply the window token for hiding the keyboard.
                if (currentFocus != null) {
                    inputMethodManager!!.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
        // The event is still passed on, so the touched view gets it whether or not the keyboard
        // was hidden.
        return super.dispatchTouchEvent(ev)
    }

    override fun setSubtitle4(subtitle4: String?) {
        super.setSubtitle4(subtitle4)
        // A null subtitle is shown as empty text.
        findViewCached<ToolBarLayout>(R.id.mToolBar).setSubtitle(subtitle4 ?: "")
    }

    override fun onPause() {
        super.onPause()
        // The presenter gets the paused state here and clears it again in onResume.
        presenter.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        presenter.setPaused(false)
    }

    // 事件处理方法
    private fun clearTempSettings(v: View) {
        // Only the enable flags are cleared; the thresholds stay in the bean and in the fields, so
        // a later save sends them again.
        tempSendBean?.useT1 = false
        tempSendBean?.useT2 = false
        tempSendBean?.useT3 = false
        preferencesHelper?.tempSendBean = tempSendBean

        findViewCached<ImageView>(R.id.mIvTemp1).setImageResource(R.mipmap.icon_switch_off)
        findViewCached<ImageView>(R.id.mIvTemp2).setImageResource(R.mipmap.icon_switch_off)
        findViewCached<ImageView>(R.id.mIvTemp3).setImageResource(R.mipmap.icon_switch_off)

        // The device is told to clear only after the cleared flags are stored.
        COMHelper.clearTempSet()
        ToastUtil.show(200, "操作成功")
    }

    private fun saveTempSettings(v: View) {
        val strTemp1Up = findViewCached<EditText>(R.id.mEtUp1).text.toString()
        val strTemp1Down = findViewCached<EditText>(R.id.mEtDown1).text.toString()
        val strTemp2Up = findViewCached<EditText>(R.id.mEtUp2).text.toString()
        val strTemp2Down = findViewCached<EditText>(R.id.mEtDown2).text.toString()
        val strTemp3Up = findViewCached<EditText>(R.id.mEtUp3).text.toString()
        val strTemp3Down = findViewCached<EditText>(R.id.mEtDown3).text.toString()

        // An empty field is saved as 0; for example, a blank mEtUp1 gives upper1 = 0. Any other
        // text is parsed with toInt.
        tempSendBean?.upper1 = if (strTemp1Up.isNotEmpty()) strTemp1Up.toInt() else 0
        tempSendBean?.lower1 = if (strTemp1Down.isNotEmpty()) strTemp1Down.toInt() else 0
        tempSendBean?.upper2 = if (strTemp2Up.isNotEmpty()) strTemp2Up.toInt() else 0
        tempSendBean?.lower2 = if (strTemp2Down.isNotEmpty()) strTemp2Down.toInt() else 0
        tempSendBean?.upper3 = if (strTemp3Up.isNotEmpty()) strTemp3Up.toInt() else 0
        tempSendBean?.lower3 = if (strTemp3Down.isNotEmpty()) strTemp3Down.toInt() else 0
        // The bean is stored first and then sent, so preferences already hold the values that go
        // to COMHelper and ConfigSync.
        preferencesHelper?.tempSendBean = tempSendBean

        // Each channel passes its flag, upper and lower values in that order; the ?: 0 and == true
        // forms turn a null bean into off with zero limits.
        COMHelper.setTemp(
            tempSendBean?.useT1 == true, tempSendBean?.upper1 ?: 0, tempSendBean?.lower1 ?: 0,
            tempSendBean?.useT2 == true, tempSendBean?.upper2 ?: 0, tempSendBean?.lower2 ?: 0,
            tempSendBean?.useT3 == true, tempSendBean?.upper3 ?: 0, tempSendBean?.lower3 ?: 0
        )
        // Gson writes the whole bean, so the JSON keys follow TempSendBean's field names.
        ConfigSync.push(true, Gson().toJson(tempSendBean))
        ToastUtil.show(200, "操作成功")
    }

    private fun toggleTemp1(v: View) {
        // The null-safe check counts a false flag as off, so a click turns it on. The change stays
        // in memory until save or close.
        if (tempSendBean?.useT1 == true) {
            tempSendBean?.useT1 = false
            findViewCached<ImageView>(R.id.mIvTemp1).setImageResource(R.mipmap.icon_switch_off)
        } else {
            tempSendBean?.useT1 = true
            findViewCached<ImageView>(R.id.mIvTemp1).setImageResource(R.mipmap.icon_switch_on)
        }
    }

    private fun toggleTemp2(v: View) {
        // Works the same as channel 1, for useT2 and mIvTemp2.
        if (tempSendBean?.useT2 == true) {
            tempSendBean?.useT2 = false
            findViewCached<ImageView>(R.id.mIvTemp2).setImageResource(R.mipmap.icon_switch_off)
        } else {
            tempSendBean?.useT2 = true
            findViewCached<ImageView>(R.id.mIvTemp2).setImageResource(R.mipmap.icon_switch_on)
        }
    }

    private fun toggleTemp3(v: View) {
        // Works the same as channel 1, for useT3 and mIvTemp3.
        if (tempSendBean?.useT3 == true) {
            tempSendBean?.useT3 = false
            findViewCached<ImageView>(R.id.mIvTemp3).setImageResource(R.mipmap.icon_switch_off)
        } else {
            tempSendBean?.useT3 = true
            findViewCached<ImageView>(R.id.mIvTemp3).setImageResource(R.mipmap.icon_switch_on)
        }
    }
}

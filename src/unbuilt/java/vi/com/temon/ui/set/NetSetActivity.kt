/*
 * Network settings screen where the server IP is edited and stored through the presenter. initView
 * puts the stored config's IP into the field and starts the countdown. Button handlers live in the
 * companion object and receive the activity as an argument, reaching its private config through
 * getConfig. Save and restore-defaults both ask for confirmation first. Save writes the entered IP
 * into the config, refreshes the QR display and closes the screen; restore saves a null config and
 * opens LaunchActivity. Touches reset the countdown and, on a press, may hide the soft keyboard;
 * the countdown pauses with the activity, and when it finishes the screen closes.
 */
package vi.com.temon.ui.set

import android.content.Intent
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import base.BaseActivity
import config.AppConfig
import contract.TempSetView
import display.QrDisplayer
import image.ImageLoader
import launch.LaunchActivity
import presenter.TempSetPresenter
import touch.TouchUtil
import util.DialogBuilderHolder
import util.ToastUtil
import vi.com.temon.R
import vi.com.temon.model.bean.ConfigNetBean
import vi.com.temon.ui.view.ToolBarLayout
import vi.com.temon.ui.view.effect.EffectColorButton

/**
 * 网络 设置
 */
class NetSetActivity : BaseActivity<TempSetView, TempSetPresenter>(), TempSetView {
    private val layoutId = R.layout.activity_net_set

    private var mode = 0

    private var config: ConfigNetBean? = null

    /**
     * 键盘管理对象
     */
    private var inputMethodManager: InputMethodManager? = null

    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * This is the same per-id view cache as the other settings screens: getOrPut does not keep a
     * null lookup, and the unchecked cast only fails at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T: View?> getViewById(id: Int): T?
            = viewCache.getOrPut(id) { findViewById<T>(id) } as? T

    override fun getLayoutRes(): Int = layoutId


    override fun initView() {
        mode = intent.getIntExtra(AppConfig.getModeKey(), 0)
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        bindClickListeners()
        config = getPresenter().getNetConfig()
        // With no stored config, setText receives null and the field stays empty.
        getViewById<EditText>(R.id.mEtIp)!!.setText(config?.ip)
        getPresenter().startCountDown()
    }



    private fun bindClickListeners() {
        // The activity is captured once, so each companion handler gets it as an explicit
        // argument.
        val activity = this
        getViewById<EffectColorButton>(R.id.mBtnDefault)!!.setOnClickListener { view -> onDefaultClick(activity, view) }
        getViewById<EffectColorButton>(R.id.mBtnSave)!!.setOnClickListener { view -> onSaveClick(activity, view) }
        getViewById<TextView>(R.id.mTvRelease)!!.setOnClickListener { view -> onReleaseClick(activity, view) }
        getViewById<TextView>(R.id.mTvTest)!!.setOnClickListener { view -> onTestClick(activity, view) }
    }

    companion object {
        private fun onDefaultClick(activity: NetSetActivity, view: View) {
            // On confirm, null is saved as the network config and LaunchActivity is started; this
            // screen itself is not finished here.
            DialogBuilderHolder.Builder()
                    .setMessage("您即将恢复所有默认设置，是否确认？")
                    .setTitle("操作提示")
                    .setPositiveButton("确定") { _, _ ->
                        activity.getPresenter().saveNetConfig(null)
                        activity.startActivity(Intent(activity, LaunchActivity::class.java))
                    }
                    .setNegativeButton("取消", null)
                    .show(activity.supportFragmentManager)
        }

        private fun onSaveClick(activity: NetSetActivity, view: View) {
            // The text is captured when Save is tapped and later used by the dialog's confirm
            // action. Only emptiness is checked, not the address format.
            val c = activity.getViewById<EditText>(R.id.mEtIp)!!.text.toString()
            if (TextUtils.isEmpty(c)) {
                ToastUtil.showError("信息输入不全")
                return
            }
            DialogBuilderHolder.Builder()
                    .setMessage("网络设置即将更改，是否确认？")
                    .setTitle("操作提示")
                    .setPositiveButton("确定") { _, _ ->
                        // With no stored config a new one is made, so the entered address is kept.
                        val config = activity.getConfig() ?: ConfigNetBean().also { activity.config = it }
                        // The config object is changed in place, so the activity's config field
                        // also holds the new IP before it is saved.
                        config.ip = c
                        activity.getPresenter().saveNetConfig(config)
                        QrDisplayer.refresh()
                        ImageLoader.showTip(activity, "保存成功")
                        activity.finish()
                    }
                    .setNegativeButton("取消", null)
                    .show(activity.supportFragmentManager)
        }
        private fun onReleaseClick(activity: NetSetActivity, view: View) {
            // This and the test button only fill the field; nothing is stored until Save is
            // confirmed.
            activity.getViewById<EditText>(R.id.mEtIp)!!.setText(AppConfig.getReleaseIp())
        }
        private fun onTestClick(activity: NetSetActivity, view: View) {
            activity.getViewById<EditText>(R.id.mEtIp)!!.setText(AppConfig.getTestIp())
        }
    }

    /**
     * This private accessor is reachable from the companion save handler because a companion can
     * use private members of its class.
     */
    private fun getConfig() = config

    override fun injectComponent() {
        getActivityComponent().inject(this)
    }

    override fun showCountDown(s: String?) {
        super.showCountDown(s)
        getViewById<ToolBarLayout>(R.id.mToolBar)!!.setSubtitle(s ?: "")
    }

    override fun onCountDownFinish() {
        super.onCountDownFinish()
        finish()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        getPresenter().resetCountDown(0)
        // Keyboard hiding is only considered on the first press of a gesture, with the default
        // button and the event passed to TouchUtil.shouldHideInput.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = getViewById<EffectColorButton>(R.id.mBtnDefault)
            if (TouchUtil.shouldHideInput(v!!, ev)) {
                if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {   //键盘状态不为隐藏时
                    // HIDE_NOT_ALWAYS hides the keyboard unless it was forced open. A null current
                    // focus means there is no window token, so nothing is hidden.
                    if (currentFocus != null) inputMethodManager!!.hideSoftInputFromWindow(
                            currentFocus!!.windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        getPresenter().setCountDownPaused(true)
    }

    override fun onResume() {
        super.onResume()
        getPresenter().setCountDownPaused(false)
    }
}

/*
 * Base for full-screen activities that keep the system bars hidden and hold back navigation.
 * onCreate applies custom density, removes title and status bar, inflates the binding, and only
 * then calls onViewCreated and initEventAndData in that order. Immersive flags are reapplied on
 * resume, focus gain, back press and whenever KioskKeyGuard intercepts a key. onUserLeaveHint
 * hands off to AppReturnGuard, and the base context is replaced by AppLocaleUtil's wrapper before
 * attachment.
 */
package com.syravio.temon_base.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syravio.temon_base.helper.util.AppLocaleUtil
import com.syravio.temon_base.helper.util.AppReturnGuard
import com.syravio.temon_base.helper.util.KioskKeyGuard
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ScreenAdaptationUtil
import me.yokeyword.fragmentation.SupportActivity
import androidx.viewbinding.ViewBinding

/**
 * Activity 基类
 */
abstract class SimpleActivity<VB : ViewBinding> : SupportActivity() {

    /**
     * 视图绑定
     */
    lateinit var binding: VB

    /**
     * Set to this in onCreate after setContentView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Activity

    abstract fun getViewBinding(): VB

    abstract fun initEventAndData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Density is applied before inflation so the layout is measured with it.
        ScreenAdaptationUtil.setCustomDensity(this, application)
        // Window features must be requested before setContentView, otherwise the framework throws.
        initToolBar()
        binding = getViewBinding()
        setContentView(binding.root)
        this.mContext = this
        // Hooks run after content and mContext are set; BaseActivity attaches its presenter here,
        // so initEventAndData can already use it.
        onViewCreated()
        initEventAndData()
    }

    open fun onViewCreated() {}

    private fun initToolBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        enterImmersiveMode()
    }

    override fun attachBaseContext(newBase: Context) {
        // Every resource lookup of this activity goes through the context returned by
        // AppLocaleUtil.wrapContext.
        super.attachBaseContext(AppLocaleUtil.wrapContext(newBase))
    }

    @SuppressLint("NewApi")
    private fun enterImmersiveMode() {
        // IMMERSIVE_STICKY exists from KitKat on; older builds get the same flags without it.
        window?.decorView?.systemUiVisibility =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            else View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN

    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // An intercepted key returns true, so it never reaches the activity's views or the default
        // handling.
        if (KioskKeyGuard.shouldIntercept(event)) {
            enterImmersiveMode()
            Logger.i(
                "KioskKeyGuard",
                "拦截系统按键：${KioskKeyGuard.keyName(event)}"
            )
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back never finishes the activity here; it only hides the system bars again.
     */
    override fun onBackPressedSupport() {
        enterImmersiveMode()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed here too, returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            enterImmersiveMode()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Density and immersive flags are reapplied each time the window regains focus.
            ScreenAdaptationUtil.setCustomDensity(this, application)
            enterImmersiveMode()
        }
    }

    override fun onResume() {
        super.onResume()
        enterImmersiveMode()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Invoked when the user moves the activity to the background, for example with the home
        // key.
        AppReturnGuard.returnToAppFromUserLeave(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Logs at error level under the tag "Vi".
     */
    fun vi(msg: String) {
        Log.e("Vi", msg)
    }
}

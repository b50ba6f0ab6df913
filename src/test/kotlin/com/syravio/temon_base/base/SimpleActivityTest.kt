package com.syravio.temon_base.base

import android.app.Application
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SimpleActivityTest {

    class Kiosk : SimpleActivity<ViewBinding>() {
        var initialized = false
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
        override fun getViewBinding(): ViewBinding = FrameLayout(this).let { root -> ViewBinding { root } }
        override fun initEventAndData() { initialized = true }
    }

    private fun down(code: Int, meta: Int = 0) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)

    @Test
    fun kioskBaseSwallowsSystemKeysButLetsOthersThrough() {
        val activity = Robolectric.buildActivity(Kiosk::class.java).setup().get()
        assertTrue(activity.initialized)
        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_BACK)))
        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_APP_SWITCH)))
        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_TAB, KeyEvent.META_ALT_ON)))
        assertFalse(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_TAB)))
        assertFalse(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_A)))
        // Back through the activity's own path does not close the kiosk screen either.
        activity.onBackPressedSupport()
        assertFalse(activity.isFinishing)
    }
}

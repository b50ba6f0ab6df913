package com.syravio.temon_base.helper.util

import android.app.Application
import android.view.KeyEvent
import android.view.KeyEvent.META_ALT_ON
import android.view.KeyEvent.META_CTRL_ON
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KioskKeyGuardTest {

    private fun key(code: Int, meta: Int = 0) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)

    /** System keys are always swallowed; Tab only with Alt, Delete only with Alt+Ctrl. */
    @Test
    fun swallowsSystemKeysAndEscapeChordsOnly() {
        val swallowed = listOf(
            key(KeyEvent.KEYCODE_HOME), key(KeyEvent.KEYCODE_BACK), key(KeyEvent.KEYCODE_TAB),
            key(KeyEvent.KEYCODE_TAB, META_ALT_ON), key(KeyEvent.KEYCODE_DEL, META_ALT_ON),
            key(KeyEvent.KEYCODE_DEL, META_ALT_ON or META_CTRL_ON), key(KeyEvent.KEYCODE_A),
        ).map { KioskKeyGuard.shouldIntercept(it) to KioskKeyGuard.keyName(it) }
        assertEquals(
            listOf(true to "home", true to "back", false to "tab", true to "alt_tab", false to "delete",
                true to "alt_ctrl_del", false to KeyEvent.KEYCODE_A.toString()),
            swallowed
        )
    }
}

package com.syravio.temon_base.widget

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.R
import com.yhao.floatwindow.FloatWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogViewTest {

    @Test
    fun floatingLogShowsNormalizedLinesUntilClosed() {
        ShadowSettings.setCanDrawOverlays(true)
        LogView.show(ApplicationProvider.getApplicationContext())
        val window = FloatWindow.getView()!!
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(window.isAttachedToWindow)
        LogView.setText("<font color='red'>出货</font><br/>ok", "#ff0000")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("出货\nok", window.findViewById<TextView>(R.id.mTvData).text.toString())

        window.findViewById<TextView>(R.id.tv_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(window.isAttachedToWindow)
        assertNull(FloatWindow.getView())
    }
}

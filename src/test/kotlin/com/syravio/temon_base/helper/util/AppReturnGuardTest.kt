package com.syravio.temon_base.helper.util

import android.app.Application
import android.os.Looper
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import com.syravio.temon_base.base.SimpleActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppReturnGuardTest {

    class Screen : SimpleActivity<ViewBinding>() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
        override fun getViewBinding(): ViewBinding = FrameLayout(this).let { root -> ViewBinding { root } }
        override fun initEventAndData() {}
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The user presses Home on a kiosk screen: once the screen is gone, the launcher is started again. */
    private fun leaveApp(): String? {
        Robolectric.buildActivity(Screen::class.java).setup().userLeaving().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun leavingTheAppBringsItBackUnlessPausedForMaintenance() {
        AppReturnGuard.init(app)
        AppReturnGuard.enableGuard()
        // an install pause left by an earlier test in this JVM runs out first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertEquals("vi.com.temon.ui.LaunchActivity", leaveApp())

        AppReturnGuard.pauseForMaintenance(60_000L)
        assertNull(leaveApp())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("vi.com.temon.ui.LaunchActivity", leaveApp())
        AppReturnGuard.disableGuard()
        assertNull(leaveApp())
    }
}

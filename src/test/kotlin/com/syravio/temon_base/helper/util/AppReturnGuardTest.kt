package com.syravio.temon_base.helper.util

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppReturnGuardTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun leaveApp(): String? {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        AppReturnGuard.returnToAppFromUserLeave(controller.get())
        controller.pause().stop()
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
    }
}

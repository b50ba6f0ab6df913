package com.syravio.temon_base

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.helper.util.AppReturnGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Kiosk return guard: pulls the launcher task back only while enabled and not paused for maintenance. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppReturnGuardTest {
    @Test
    fun returnsToAppOnlyWhenEnabledAndNotPaused() {
        val app: Application = ApplicationProvider.getApplicationContext()
        AppReturnGuard.init(app)
        AppReturnGuard.disableGuard()
        assertFalse(AppReturnGuard.requestReturnToApp(app, "test"))

        AppReturnGuard.enableGuard()
        assertTrue(AppReturnGuard.requestReturnToApp(app, "test"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, started.component)

        AppReturnGuard.pauseForMaintenance(60_000)
        assertTrue(AppReturnGuard.isPausedForMaintenance())
        assertFalse(AppReturnGuard.requestReturnToApp(app, "test"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

package vi.com.temon.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vi.com.temon.Launcher

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class MaintenanceActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    @Test
    fun emaintStatusZeroOnTheHomeShowsTheCountdownAndStatusOneEndsIt() {
        val launch = Launcher.start().get()
        assertTrue(Launcher.idleUntil { launch.isFinishing })
        val app = shadowOf(launch.application)
        Launcher.startNext(app.nextStartedActivity)
        while (app.nextStartedActivity != null) Unit
        CustomerKit.downlink("emaint", """{"cmd":"emaint","status":0,"message":"Cleaning the cabinet","seconds":125}""")
        assertTrue(Launcher.idleUntil { app.peekNextStartedActivity() != null })
        val screen = CustomerKit.track(Robolectric.buildActivity(MaintenanceActivity::class.java, app.nextStartedActivity).setup()).get()
        assertEquals("Cleaning the cabinet", screen.binding.maintenanceMessage.text.toString())
        assertEquals("02:05", screen.binding.maintenanceCountdown.text.toString())
        CustomerKit.downlink("emaint", """{"cmd":"emaint","status":0}""")
        assertFalse(screen.isFinishing)
        CustomerKit.downlink("emaint", """{"cmd":"emaint","status":1}""")
        assertTrue(screen.isFinishing)
    }
}

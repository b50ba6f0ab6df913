package vi.com.temon.ui

import android.content.Intent
import com.syravio.temon_base.helper.util.AppReturnGuard
import com.syravio.temon_base.service.AppReturnGuardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vi.com.temon.Launcher
import vi.com.temon.service.TimerForegroundService

/** From the program's start on, leaving the app brings it back, unless paused for maintenance. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class ReturnGuardStartTest {
    @Test
    fun fromTheHomeOnLeavingTheAppBringsItBackUnlessPaused() {
        val launch = Launcher.start()
        assertTrue(Launcher.idleUntil { launch.get().isFinishing })
        val app = shadowOf(launch.get().application)
        val next = app.nextStartedActivity
        launch.pause().stop().destroy() // the system ends the finished launch screen
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        Launcher.idle()
        val services = generateSequence { app.nextStartedService }.toList()
        assertTrue(services.any { it.component!!.className == AppReturnGuardService::class.java.name })
        val foreground = services.single { it.component!!.className == TimerForegroundService::class.java.name }
        fun returned(): String? {
            var started: Intent? = null
            while (true) started = app.nextStartedActivity ?: break
            return started?.component?.className
        }
        returned()

        // the user presses Home on the home screen: the launcher entry is started again
        home.userLeaving().pause().stop()
        Launcher.idle(1_000)
        assertEquals(LaunchActivity::class.java.name, returned())
        // the foreground service the home started does the same on its own checks
        val service = Robolectric.buildService(TimerForegroundService::class.java, foreground).create().startCommand(0, 1)
        Launcher.idle(500)
        assertEquals(LaunchActivity::class.java.name, returned())

        // maintenance (an install, the system home from the settings) pauses it
        AppReturnGuard.pauseForMaintenance(60_000L)
        home.start().resume().userLeaving().pause().stop()
        Launcher.idle(2_000)
        assertNull(returned())
        service.destroy()
    }
}

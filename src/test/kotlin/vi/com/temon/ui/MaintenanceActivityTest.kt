package vi.com.temon.ui

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaintenanceActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    @Test
    fun maintenanceShowsCountdownAndEndsOnEmaintStatusOne() {
        val home = CustomerKit.track(Robolectric.buildActivity(Activity::class.java).setup()).get()
        MaintenanceActivity.open(home, "Cleaning the cabinet", 125)
        val screen = CustomerKit.track(Robolectric.buildActivity(MaintenanceActivity::class.java, shadowOf(home).nextStartedActivity).setup()).get()
        assertEquals("Cleaning the cabinet", screen.binding.maintenanceMessage.text.toString())
        assertEquals("02:05", screen.binding.maintenanceCountdown.text.toString())
        CustomerKit.downlink("emaint", """{"cmd":"emaint","status":0}""")
        assertFalse(screen.isFinishing)
        CustomerKit.downlink("emaint", """{"cmd":"emaint","status":1}""")
        assertTrue(screen.isFinishing)
    }
}

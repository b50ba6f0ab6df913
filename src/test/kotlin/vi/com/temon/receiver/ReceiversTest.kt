package vi.com.temon.receiver

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vi.com.temon.app.App
import vi.com.temon.ui.LaunchActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReceiversTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun broadcast(intent: Intent): String? {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    /** Boot starts the launcher, except in a crash loop; replacing this app (an update) clears the loop and relaunches. */
    @Test
    fun bootStartsTheLauncherUnlessInACrashLoop() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(LaunchActivity::class.java.name, broadcast(boot))

        // three crashes within a minute, as App.CrashGuard records them
        app.getSharedPreferences("crash_guard", Context.MODE_PRIVATE).edit().putInt("count", 3).commit()
        assertNull(broadcast(boot))

        val replaced = Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:${app.packageName}"))
        // Robolectric registers manifest receivers by action only (no data scheme), so it is delivered directly
        AppReceiver().onReceive(app, replaced)
        assertEquals(LaunchActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        assertFalse(App.crashGuard.isCrashLoop(app))
    }
}

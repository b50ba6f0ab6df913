package vi.com.temon.ui

import android.app.Application
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vi.com.temon.Launcher

@RunWith(RobolectricTestRunner::class)
class TipActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    @Test
    fun closedDeviceTipReturnsToLaunchWhenThePlatformReopensTheDevice() {
        val tip = CustomerKit.open<TipActivity>(
            ARouter.getInstance().build("/main/tip").withInt("centerType", 3).withString("message", "Device closed").withString("hint", "Call 123")
        ).get()
        assertEquals("Device closed", tip.binding.mTvMessage.text.toString())
        assertEquals("Call 123", tip.binding.mTvHint.text.toString())
        assertEquals(View.VISIBLE, tip.binding.mTvTry.visibility)
        CustomerKit.downlink("AFA", """{"cmd":"AFA","status":0}""")
        assertTrue(!tip.isFinishing)
        CustomerKit.downlink("AFA", """{"cmd":"AFA","status":1}""")
        val app = ApplicationProvider.getApplicationContext<Application>()
        var next: String? = null
        assertTrue(Launcher.idleUntil { next = next ?: shadowOf(app).nextStartedActivity?.component?.className; next != null })
        assertEquals(LaunchActivity::class.java.name, next)
        assertTrue(tip.isFinishing)
    }
}

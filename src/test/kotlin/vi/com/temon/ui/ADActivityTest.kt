package vi.com.temon.ui

import android.os.SystemClock
import android.view.MotionEvent
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.model.bean.ADBean
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ADActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    private fun open() = CustomerKit.open<ADActivity>(
        ARouter.getInstance().build("/main/ad").withSerializable("ads", arrayListOf(ADBean(path = "http://127.0.0.1/ad1.png", position = 0)))
    ).get()

    @Test
    fun screensaverClosesWhenNewAdsHaveNoneForIt() {
        val ad = open()
        assertTrue(ad.binding.tvDevice.text.contains("-V"))
        CustomerKit.downlink("ADSB", """{"cmd":"ADSB","data":[{"path":"http://127.0.0.1/ad2.png","position":0}]}""")
        assertFalse(ad.isFinishing)
        CustomerKit.downlink("ADSB", """{"cmd":"ADSB","data":[{"path":"http://127.0.0.1/ad3.png","position":1}]}""")
        assertTrue(ad.isFinishing)
    }

    @Test
    fun anyTouchClosesTheScreensaver() {
        val ad = open()
        val now = SystemClock.uptimeMillis()
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertTrue(ad.isFinishing)
    }
}

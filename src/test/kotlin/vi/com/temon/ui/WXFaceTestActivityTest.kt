package vi.com.temon.ui

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import vi.com.temon.Launcher
import vi.com.temon.R

@RunWith(RobolectricTestRunner::class)
class WXFaceTestActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    private fun lastToast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_msg)?.text?.toString()

    @Test
    fun selfTestInitialisesTheFaceSdkAndReadsRawData() {
        val screen = CustomerKit.track(Robolectric.buildActivity(WXFaceTestActivity::class.java).setup()).get()
        screen.binding.mBtnInit.performClick()
        Launcher.idle()
        assertEquals("初始化成功", lastToast())
        screen.binding.mBtnRaw.performClick()
        Launcher.idle()
        assertEquals("Get authinfo SUC", lastToast())
        screen.binding.mBtnClose.performClick()
        screen.binding.mBtnRaw.performClick()
        Launcher.idle()
        assertEquals("操作成功", lastToast())
    }
}

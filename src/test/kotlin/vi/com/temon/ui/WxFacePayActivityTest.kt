package vi.com.temon.ui

import com.alibaba.android.arouter.launcher.ARouter
import android.view.View
import android.widget.TextView
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WxFacePayActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    @Test
    fun facePayNeedsAnOrderStaysUnpaidOnTheSdkAndVendsItsChannelOnAPaidResult() {
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        prefs.device = DeviceBean().apply { weixin_appid = "wxapp"; weixin_mch_id = "mch1" }
        prefs.configDevBean = ConfigDevBean().apply { isNoSerial = true } // no board: the vend engine names the channel
        CustomerKit.stock(5, "Juice", 350)
        val pay = CustomerKit.open<WxFacePayActivity>(ARouter.getInstance().build("/main/wx_face_pay").withInt("ch", 5)).get()
        assertFalse(pay.binding.mBtnPayWx.isEnabled)
        CustomerKit.downlink("AAB", """{"cmd":"AAB","orderNo":"F1","wxQR":"http://127.0.0.1/pay/F1?via=wx","aliQR":"http://127.0.0.1/pay/F1?via=ali"}""")
        assertTrue(pay.binding.mBtnPayWx.isEnabled)
        pay.binding.mBtnPayWx.performClick()
        CustomerKit.downlink("AAC", """{"cmd":"AAC","payResult":0,"orderNo":"F1"}""")
        assertFalse(pay.isFinishing)
        CustomerKit.downlink("AAC", """{"cmd":"AAC","payResult":1,"orderNo":"F0"}""") // another order's
        assertEquals(View.VISIBLE, pay.binding.mTvCancel.visibility)
        CustomerKit.downlink("AAC", """{"cmd":"AAC","payResult":1,"orderNo":"F1"}""")
        val shown = ShadowToast.getLatestToast().view!!.findViewById<TextView>(com.syravio.temon_base.R.id.tv_toast_msg)
        assertTrue(shown.text.startsWith("收到的货道号 5，"))
        assertFalse(pay.isFinishing)
        assertTrue(waitReal(30) { pay.isFinishing })
    }
}

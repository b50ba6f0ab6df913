package vi.com.temon.ui

import com.alibaba.android.arouter.launcher.ARouter
import android.widget.TextView
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigShowBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProDetailActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    @Test
    fun detailShowsProductAndQrThenClosesWhenThePlatformReportsNoStock() {
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        prefs.configInfoBean = ConfigInfoBean().apply { qrCodeType = 6 }
        prefs.configShowBean = ConfigShowBean()
        CustomerKit.stock(21, "Water", 200)
        val detail = CustomerKit.open<ProDetailActivity>(ARouter.getInstance().build("/main/pro_detail").withInt("ch", 21)).get()
        assertEquals("Water", detail.binding.mTvName.text.toString())
        CustomerKit.downlink("AAB", """{"cmd":"AAB","orderNo":"O1","mixQR":"http://127.0.0.1/pay/O1"}""")
        assertNotNull(detail.binding.mIvQr1.drawable)
        assertFalse(detail.isFinishing)
        CustomerKit.downlink("AAD", """{"cmd":"AAD"}""")
        assertTrue(detail.isFinishing)
    }

    @Test
    fun aPayResultVendsTheProductsChannelAndTheScreenWaitsForItsResult() {
        // no-board mode: the vend engine names the channel it was handed and draws the result itself
        GlobalContext.get().get<BasePreferencesHelper>().configDevBean = ConfigDevBean().apply { isNoSerial = true }
        CustomerKit.stock(21, "Water", 200)
        val detail = CustomerKit.open<ProDetailActivity>(ARouter.getInstance().build("/main/pro_detail").withInt("ch", 21)).get()
        CustomerKit.downlink("AAB", """{"cmd":"AAB","orderNo":"O1","mixQR":"http://127.0.0.1/pay/O1"}""")
        CustomerKit.downlink("AAC", """{"cmd":"AAC","payResult":1,"orderNo":"O1"}""")
        val shown = ShadowToast.getLatestToast().view!!.findViewById<TextView>(com.syravio.temon_base.R.id.tv_toast_msg)
        assertTrue(shown.text.startsWith("收到的货道号 21，"))
        assertFalse(detail.isFinishing)
        assertTrue(waitReal(30) { detail.isFinishing })
    }
}

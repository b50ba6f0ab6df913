package vi.com.temon.ui

import com.alibaba.android.arouter.launcher.ARouter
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
}

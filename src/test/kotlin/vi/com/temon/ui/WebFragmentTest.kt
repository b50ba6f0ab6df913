package vi.com.temon.ui

import bridge.JsBridge
import com.syravio.temon_base.model.bean.ConfigNetBean
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vending.VendTaskManager
import vi.com.temon.Launcher
import vi.com.temon.databinding.FragmentWebBinding

/**
 * Web template: the page's AndroidBridge.vend goes to the vend engine, which drives the main board
 * (none connected here: failure 1001), reports, and tells the page openResult(status, code).
 */
@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {
    @Test
    fun pageVendRunsThroughTheVendEngineAndReportsToThePage() {
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        TemplateHost.prefs.netConfigBean = ConfigNetBean().apply { apiIp = dead } // the result report fails fast
        val (_, page) = TemplateHost.host(WebFragment())
        val web = shadowOf(FragmentWebBinding.bind(page.requireView()).webView)
        (web.getJavascriptInterface("AndroidBridge") as JsBridge).vend(5, "ORD1")
        Launcher.idle()
        assertTrue(VendTaskManager.isVending())

        assertTrue(Launcher.idleUntil(30_000) { web.lastEvaluatedJavascript == "javascript:openResult(2,1001)" })
        assertFalse(VendTaskManager.isVending())
    }
}

package vi.com.temon.ui

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.PlatformStandIn
import unnamed.SystemConfig
import vi.com.temon.Launcher
import vi.com.temon.R
import vi.com.temon.model.http.api.CommonApis
import vi.com.temon.ui.view.DouyinCouponDialog

/**
 * A coupon code typed on the dialog's keyboard goes to the platform signed (the stand-in checks the
 * device signature and token); a valid coupon shows its product, an unknown one ends with the
 * platform's message. Koin is the app's own (App.appModules()).
 */
@RunWith(RobolectricTestRunner::class)
class DouyinCouponDialogTest {
    companion object {
        const val IMEI = "860000000000128"
        private val platform by lazy { PlatformStandIn(port = 0).start() }
    }

    private val urls = SystemConfig.releaseBaseUrl to SystemConfig.testBaseUrl

    @Before
    fun setUp() {
        // the API host setting points at the platform stand-in on this machine
        SystemConfig.releaseBaseUrl = CommonApis.HOST
        SystemConfig.testBaseUrl = platform.baseUrl
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        prefs.netConfigBean = ConfigNetBean().apply { apiIp = platform.baseUrl }
        prefs.imei = IMEI
        platform.registerDevice(IMEI)
        platform.resetDelivery(IMEI)
        prefs.mqttConnectProfile = GlobalContext.get().get<BaseHttpHelper>().connectProfile(mapOf("imei" to IMEI)).blockingFirst().data
    }

    @After
    fun tearDown() {
        SystemConfig.releaseBaseUrl = urls.first
        SystemConfig.testBaseUrl = urls.second
    }

    private fun typeAndConfirm(host: FragmentActivity, code: String): DouyinCouponDialog {
        DouyinCouponDialog.Builder().show(host.supportFragmentManager)
        Launcher.idle()
        val dialog = host.supportFragmentManager.findFragmentByTag(DouyinCouponDialog.TAG) as DouyinCouponDialog
        code.forEach { dialog.binding.mCouponKeyboard.findViewWithTag<View>(it.toString()).performClick() }
        assertEquals(code, dialog.binding.mTvCouponCode.text.toString())
        dialog.binding.mBtnConfirm.performClick()
        return dialog
    }

    @Test
    fun typedCouponIsRedeemedSignedAndItsAnswerShows() {
        platform.addCoupon("66881234", "3", "可乐")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val dialog = typeAndConfirm(host, "66881234")
        val status = dialog.binding.mTvStatus
        assertTrue(Launcher.idleUntil { status.visibility == View.VISIBLE })
        assertEquals(host.getString(R.string.coupon_state_success_with_product, "可乐"), status.text.toString())
        dialog.dismissAllowingStateLoss()
        Launcher.idle()

        val unknown = typeAndConfirm(host, "12345678")
        assertTrue(Launcher.idleUntil { !unknown.isAdded })
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(com.syravio.temon_base.R.id.tv_toast_msg)
        assertEquals("券码无效", toast.text.toString())
    }
}

package com.syravio.temon_set

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.sun.net.httpserver.HttpServer
import com.syravio.temon_base.databinding.DialogVioBinding
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.bean.LogRecordBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.network.UrlStore
import com.syravio.temon_set.ui.activity.ChaSetActivity
import com.syravio.temon_set.ui.activity.LightSetActivity
import com.syravio.temon_set.ui.activity.LogRecordActivity
import com.syravio.temon_set.ui.activity.NetworkTestActivity
import com.syravio.temon_set.ui.activity.WifiSetActivity
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowScanResult
import standin.PlatformStandIn
import unnamed.SystemConfig
import vi.com.temon.model.http.api.CommonApis

/** The channel, log, network and Wi-Fi pages of the settings, each doing its job. */
@RunWith(RobolectricTestRunner::class)
class SettingsToolsTest {
    @get:Rule
    val program = ProgramStart()


    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    private fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $timeoutMs ms")
    }

    private fun vioDialog(host: FragmentActivity): DialogVioBinding {
        ShadowLooper.idleMainLooper()
        return (host.supportFragmentManager.findFragmentByTag("VioDialog") as VioDialog).binding
    }

    /** The row view at [position], laying the list out first. */
    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun eachPageOpensByItsRoute() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        mapOf(
            "/temon_set/set_channel" to ChaSetActivity::class.java,
            "/temon_set/channel_test" to com.syravio.temon_set.ui.activity.ChaTestActivity::class.java,
            "/temon_set/out_ext" to com.syravio.temon_set.ui.activity.OutExtActivity::class.java,
            "/temon_set/light" to LightSetActivity::class.java,
            "/temon_set/log_record" to LogRecordActivity::class.java,
            "/temon_set/wifi" to WifiSetActivity::class.java,
            "/temon_set/network_test" to NetworkTestActivity::class.java,
        ).forEach { (path, page) ->
            ARouter.getInstance().build(path).navigation(host)
            var started: android.content.Intent? = null
            await { shadowOf(host).nextStartedActivity?.also { started = it } != null }
            assertEquals(path, page.name, started!!.component!!.className)
        }
        // the light-curtain page shows its two curtain types
        val light = Robolectric.buildActivity(LightSetActivity::class.java).setup().get()
        assertEquals("光幕类型1", light.binding.mBtnLight1.text.toString())
    }

    @Test
    fun restockUploadsTheChangedChannelsToThePlatformAndCloses() {
        val platform = PlatformStandIn(port = 0).start()
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        val release = SystemConfig.releaseBaseUrl
        val test = SystemConfig.testBaseUrl
        try {
            // requests go to the release host the client was built with; the test domain setting
            // points them at the stand-in
            SystemConfig.releaseBaseUrl = CommonApis.HOST
            SystemConfig.testBaseUrl = platform.baseUrl
            prefs.netConfigBean = ConfigNetBean().apply { apiIp = platform.baseUrl }
            prefs.imei = "860000000000077"
            GlobalContext.get().get<DBHelper>().removeAllProduct()
            GlobalContext.get().get<DBHelper>().insertProducts(listOf(
                Product().apply { ch = 11; name = "Cola"; capacity = 8; margin = 5; price = 300 },
                Product().apply { ch = 12; name = "Tea"; capacity = 6; margin = 6; price = 400 },
            ))
            val page = Robolectric.buildActivity(ChaSetActivity::class.java).setup().get()
            val first = page.binding.rvContent.row(0)
            first.findViewById<View>(R.id.mBtnAdd).performClick()
            assertEquals("6", page.binding.rvContent.row(0).findViewById<android.widget.TextView>(R.id.mBtnCount).text.toString())
            page.binding.btnConfirm.performClick()
            vioDialog(page).mBtnPositive.performClick()
            await { page.isFinishing }

            val sent = platform.restocks.single()
            assertEquals("860000000000077", sent.get("imei").asString)
            val change = sent.getAsJsonArray("changeList").single().asJsonObject // Tea is unchanged
            assertEquals(listOf(11, 6, 1, 1), listOf("ch", "margin", "type", "num").map { change.get(it).asInt })
        } finally {
            SystemConfig.releaseBaseUrl = release
            SystemConfig.testBaseUrl = test
            prefs.netConfigBean = null
            platform.stop()
        }
    }

    @Test
    fun logPageListsTodaysRecordsSearchesByKeyAndDeletesAll() {
        val db = GlobalContext.get().get<DBHelper>()
        db.removeAllLogRecord() // the database outlives a single test
        db.addLogRecord(LogRecordBean().apply { time = System.currentTimeMillis(); details = "door opened" })
        val threeDaysAgo = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, -3) }
        db.addLogRecord(LogRecordBean().apply { time = threeDaysAgo.timeInMillis; details = "coin jammed" })
        val page = Robolectric.buildActivity(LogRecordActivity::class.java).setup().get()
        val list = page.binding.mRecyclerView.adapter!!
        assertEquals(1, list.itemCount)
        page.binding.mEtInput.setText("coin")
        page.binding.mBtnSearch.performClick()
        assertEquals(0, list.itemCount)
        page.binding.mEtInput.setText("door")
        page.binding.mBtnSearch.performClick()
        assertEquals(1, list.itemCount)
        // a picked date lists that day's records
        page.binding.mEtInput.setText("")
        page.binding.mBtnSearch.performClick()
        page.binding.mTvTime.performClick()
        (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).apply {
            updateDate(threeDaysAgo.get(java.util.Calendar.YEAR), threeDaysAgo.get(java.util.Calendar.MONTH), threeDaysAgo.get(java.util.Calendar.DAY_OF_MONTH))
            getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("coin jammed"), (list as com.syravio.temon_set.ui.adapter.LogRecordAdapter).data.map { it?.details })

        page.binding.mToolBar.findViewById<View>(R.id.subtitle).performClick()
        vioDialog(page).mBtnPositive.performClick()
        assertEquals(0, list.itemCount)
        assertTrue(db.searchLogRecord("", null).isEmpty())
    }

    @Test
    fun networkTestProbesTheCustomUrlAndRemembersIt() {
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/ping") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        try {
            val page = Robolectric.buildActivity(NetworkTestActivity::class.java).setup().get()
            page.binding.urlInput.setText("ftp://example")
            page.binding.startButton.performClick()
            assertEquals("请输入有效的 HTTP 或 HTTPS 网址", page.binding.urlInput.error.toString())

            // without a scheme the address is taken as http
            page.binding.urlInput.setText("127.0.0.1:${web.address.port}/ping")
            page.binding.startButton.performClick()
            await(60_000) { page.binding.startButton.isEnabled }
            val custom = page.binding.customResult.text.toString()
            assertTrue(custom, custom.startsWith("http://127.0.0.1:${web.address.port}/ping\nDNS：成功"))
            assertTrue(custom, custom.contains("网站访问：成功，HTTP 200"))
            assertEquals("http://127.0.0.1:${web.address.port}/ping", UrlStore.load(page))
        } finally {
            web.stop(0)
        }
    }

    /** Opens the Wi-Fi page with Wi-Fi on and [results] in range, and waits until its scan lists them. */
    private fun openWifiPage(vararg results: android.net.wifi.ScanResult): Pair<WifiSetActivity, WifiManager> {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        shadowOf(wifi).setScanResults(results.toList())
        val page = Robolectric.buildActivity(WifiSetActivity::class.java).setup().get()
        page.binding.scanButton.performClick()
        await { page.binding.networkList.childCount == results.size }
        return page to wifi
    }

    @Test
    fun wifiPageListsScannedNetworksAndJoinsAnOpenOne() {
        val (page, wifi) = openWifiPage(
            ShadowScanResult.newInstance("Office", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
            ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[ESS]", -50, 2437),
        )
        val strongest = page.binding.networkList.getChildAt(0) as com.syravio.temon_set.ui.view.FuncItemLayout
        assertEquals("Cafe", strongest.getTitle())

        strongest.performClick()
        vioDialog(page).mBtnPositive.performClick()
        @Suppress("DEPRECATION")
        await { wifi.configuredNetworks.any { it.SSID == "\"Cafe\"" } }
    }

    /** Opens the Wi-Fi page with one WPA2 network "Office" and joins it with [password]. */
    private fun joinOffice(password: String): Pair<WifiSetActivity, WifiManager> {
        val (page, wifi) = openWifiPage(ShadowScanResult.newInstance("Office", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -70, 2412))
        page.binding.networkList.getChildAt(0).performClick()
        vioDialog(page).mEtInput.setText(password)
        vioDialog(page).mBtnPositive.performClick()
        // the saved list is reloaded once the connection is started and its check is polling
        await { page.binding.savedList.childCount == 1 }
        return page to wifi
    }

    @Test
    fun wifiPasswordWithQuoteAndBackslashIsSavedAsTyped() {
        val (_, wifi) = joinOffice("pa\"ss\\word")
        @Suppress("DEPRECATION")
        assertEquals("\"pa\"ss\\word\"", wifi.configuredNetworks.single { it.SSID == "\"Office\"" }.preSharedKey)
    }

    @Test
    fun wifiWrongPasswordShowsTheAuthFailureWhileTheConnectionIsChecked() {
        val (page, _) = joinOffice("wrongpass")
        page.sendBroadcast(android.content.Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING))
        ShadowLooper.idleMainLooper()
        val toast = org.robolectric.shadows.ShadowToast.getLatestToast().view!!
        assertEquals("Office 密码错误，认证失败", toast.findViewById<android.widget.TextView>(com.syravio.temon_base.R.id.tv_toast_msg).text.toString())
    }
}

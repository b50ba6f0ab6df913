package com.syravio.temon_base.model.http

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.component.DeviceLogRetrievalManager
import com.syravio.temon_base.component.ERROR_STS_TEMP_ERROR
import com.syravio.temon_base.component.ERROR_UPLOAD_OSS_ERROR
import com.syravio.temon_base.component.OssHelper
import com.syravio.temon_base.helper.util.DeviceLogCaptureInterceptor
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.bean.DeviceLogCommandConfig
import com.syravio.temon_base.model.bean.MqttConnectProfilePolicy
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.PlatformStandIn
import com.syravio.temon_base.model.http.factory.RetrofitFactory
import unnamed.HttpKoinModule
import unnamed.LogInitializer
import unnamed.LogLevel
import vi.com.temon.model.bean.DouyinCouponRedeemReq
import vi.com.temon.model.http.api.CommonApis
import vi.com.temon.model.http.api.CouponApis
import vi.com.temon.model.http.interceptor.DeviceHttpAuthInterceptor
import vi.com.temon.security.DeviceHttpAuthManager
import unnamed.SystemConfig

/** The HTTP client as HttpKoinModule builds it, against the platform stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudLinkTest {
    companion object {
        const val IMEI = "860000000000042"
        val platform: PlatformStandIn by lazy {
            PlatformStandIn(port = 0).start().also { System.setProperty("temon.platform.url", it.baseUrl) }
        }
    }

    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: BasePreferencesHelper
    private lateinit var http: BaseHttpHelper

    @Before
    fun start() {
        SystemConfig.releaseBaseUrl = platform.baseUrl
        // the API host is fixed when CommonApis first loads: one an earlier test fixed is rewritten to the stand-in
        SystemConfig.testBaseUrl = CommonApis.HOST
        startKoin {
            androidContext(app)
            modules(HttpKoinModule, module { single<BasePreferencesHelper> { BasePreferencesHelperImpl(androidContext()) } })
        }
        prefs = GlobalContext.get().get()
        http = GlobalContext.get().get()
        prefs.imei = IMEI
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun mqttProfileIsFetchedAndStored() {
        assertEquals(3, http.connectProfile(mapOf("imei" to IMEI)).blockingFirst().code) // not registered yet
        val device = platform.registerDevice(IMEI)
        val answer = http.connectProfile(mapOf("imei" to IMEI)).blockingFirst()
        assertTrue(answer.isSuccess() && MqttConnectProfilePolicy.shouldSaveFullProfile(answer.data!!))
        prefs.mqttConnectProfile = answer.data
        val stored = prefs.mqttConnectProfile!!
        assertEquals(device.password, stored.password)
        assertEquals("tcp://127.0.0.1:1883", stored.mqttUrl)
        assertEquals("PROFILE_ALREADY_DELIVERED", http.connectProfile(mapOf("imei" to IMEI)).blockingFirst().data!!.code)
    }

    @Test
    fun deviceLogUploadIsStoredAndCalledBack() {
        val file = File(app.cacheDir, "device.log").apply { writeText("log line\n") }
        var ossPath: String? = null
        OssHelper.uploadDeviceLog(app, "SN1", file.path, successListener = { ossPath = it })
        assertEquals("$IMEI/UL_LOG/", ossPath)
        val key = platform.ossCallbacks.last().get("filename").asString
        assertEquals("log line\n", platform.objects.getValue("temon-device/$key").readText())
    }

    @Test
    fun logUploadCommandSendsThatDaysLog() {
        File(app.filesDir, "andinsight/logs/normal/andinsight_2026-01-02.log").apply { parentFile!!.mkdirs(); writeText("day log") }
        val command = DeviceLogCommandConfig().apply { action = "upload"; reportDate = "2026-01-02" }
        assertTrue(DeviceLogRetrievalManager.handle(app, command, "SN9"))
        val deadline = System.currentTimeMillis() + 10_000
        while (platform.ossCallbacks.none { it.get("sn").asString == "SN9" } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val key = platform.ossCallbacks.last { it.get("sn").asString == "SN9" }.get("filename").asString
        assertEquals("day log", platform.objects.getValue("temon-device/$key").readText())
    }

    @Test
    fun logUploadDuringACaptureSendsTheLogWhileItsOwnRecordsGrowIt() {
        // the log engine as TemonBaseRuntime sets it up: all levels to file, network records while captured
        val dir = File(app.filesDir, "andinsight/logs/normal").apply { mkdirs() }
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        File(dir, "andinsight_$today.log").writeText("day log\n".repeat(100_000))
        LogInitializer.configure(app) {
            it.copy(normalLogDir = dir, interceptors = listOf(DeviceLogCaptureInterceptor),
                fileLevels = setOf(LogLevel.VERBOSE, LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR))
        }
        val capture = DeviceLogCommandConfig().apply { action = "capture"; durationSeconds = 1; categories = listOf("NETWORK") }
        assertTrue(DeviceLogRetrievalManager.handle(app, capture, "SN5"))
        assertTrue(DeviceLogRetrievalManager.handle(app, DeviceLogCommandConfig().apply { action = "upload"; reportDate = today }, "SN5"))
        // today's log asked for during the capture, then the capture's own at its end
        fun uploaded() = platform.ossCallbacks.count { it.get("sn").asString == "SN5" }
        val deadline = System.currentTimeMillis() + 15_000
        while (uploaded() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(2, uploaded())
    }

    @Test
    fun rejectedTokenFailsTheUpload() {
        val file = File(app.cacheDir, "err.json").apply { writeText("{}") }
        platform.stsTtlSeconds = -1 // the storage host refuses the token as expired
        var failure: Int? = null
        try {
            OssHelper.uploadErrorLog(app, "SN1", file.path, failListener = { code, _ -> failure = code })
        } finally {
            platform.stsTtlSeconds = 900
        }
        assertEquals(ERROR_UPLOAD_OSS_ERROR, failure)
        assertTrue(platform.objects.keys.none { it.contains("/UL_ERR/") })
    }

    @Test
    fun unreachableApiHostFailsAfterRetries() {
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        SystemConfig.testBaseUrl = dead // a known test host chosen in the net settings
        prefs.netConfigBean = ConfigNetBean().apply { apiIp = dead }
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        var failure: Int? = null
        try {
            OssHelper.uploadScreenshot(app, "SN1", File(app.cacheDir, "s.jpg").path, failListener = { code, _ -> failure = code })
            assertNull(failure) // waiting to retry
            clock.advanceTimeBy(1, TimeUnit.MINUTES)
        } finally {
            RxJavaPlugins.reset()
        }
        assertEquals(ERROR_STS_TEMP_ERROR, failure)
    }

    @Test
    fun couponRedeemIsSignedAndRetriedAfter401() {
        val imei = "860000000000077"
        prefs.imei = imei
        platform.registerDevice(imei)
        prefs.mqttConnectProfile = http.connectProfile(mapOf("imei" to imei)).blockingFirst().data
        platform.addCoupon("C-1", "A1", "Cola")
        val client = OkHttpClient.Builder()
            .addInterceptor(DeviceHttpAuthInterceptor(DeviceHttpAuthManager(prefs, OkHttpClient()))).build()
        val coupons = RetrofitFactory.createBaseBuilder().baseUrl(platform.baseUrl).client(client).build()
            .create(CouponApis::class.java)
        fun redeem(code: String) = coupons.redeemCoupon(DouyinCouponRedeemReq().apply {
            this.imei = imei; couponCode = code; requestId = UUID.randomUUID().toString()
        }).blockingFirst().data!!
        assertEquals("COUPON_INVALID", redeem("C-2").failureCode) // never valid unless set
        assertEquals("SUCCEEDED", redeem("C-1").status)
        platform.expireAccessTokens()
        assertEquals("COUPON_USED", redeem("C-1").failureCode) // 401, new token, same request again
    }
}

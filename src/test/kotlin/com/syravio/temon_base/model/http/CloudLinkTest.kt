package com.syravio.temon_base.model.http

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.component.AliOssCase
import com.syravio.temon_base.model.bean.MqttConnectProfilePolicy
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import java.io.File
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
import unnamed.HttpKoinModule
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
        SystemConfig.testBaseUrl = platform.baseUrl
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
    fun uploadWithTokenIsStoredAndCalledBack() {
        val file = File(app.cacheDir, "device.log").apply { writeText("log line\n") }
        val token = http.getUploadToken(mapOf("stsType" to "UL_LOG")).blockingFirst().data!!
        val result = AliOssCase(app).uploadFile("UL_LOG", "a.log", "SN1", file.path, token, prefs)
        assertTrue(result!!.success)
        assertEquals("log line\n", platform.objects["${token.bucket}/${token.prefix}a.log"]!!.readText())
        assertEquals(IMEI, platform.ossCallbacks.last().get("imei").asString)
    }

    @Test
    fun rejectedTokenFailsTheUpload() {
        val file = File(app.cacheDir, "err.json").apply { writeText("{}") }
        platform.stsTtlSeconds = -1
        val token = try {
            http.getUploadToken(mapOf("stsType" to "UL_ERR")).blockingFirst().data!!
        } finally {
            platform.stsTtlSeconds = 900
        }
        assertNull(AliOssCase(app).uploadFile("UL_ERR", "e.json", "SN1", file.path, token, prefs))
        assertTrue(platform.objects.keys.none { it.endsWith("e.json") })
    }
}

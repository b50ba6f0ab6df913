package com.syravio.temon_base

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.helper.serial.mainboard.control.ControlWindow
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlMode
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BoardExtraSettingsStore
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import unnamed.SecurePrefsCipher
import unnamed.StoragePaths
import unnamed.SystemConfig
import java.io.File

/** Preferences as Koin joins them (the bindings of unnamed/AppModule). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferencesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        startKoin {
            androidContext(app)
            modules(module {
                single { BasePreferencesHelperImpl(androidContext()) }
                single<BasePreferencesHelper> { get<BasePreferencesHelperImpl>() }
            })
        }
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun plainBeanRoundTripAndClearGivesDefault() {
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        prefs.configUI = ConfigUI().apply { uiType = 2; showHomeAd = false }
        val read = BasePreferencesHelperImpl(app).configUI!!
        assertEquals(2, read.uiType)
        assertFalse(read.showHomeAd)
        prefs.configUI = null
        assertEquals(0, prefs.configUI!!.uiType)
        assertTrue(prefs.firstOpen)
    }

    @Test
    fun encryptedSettingsRoundTripAndMqttSlotFollowsApiUrl() {
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        SystemConfig.testBaseUrl = "http://127.0.0.1:8091/" // the native stand-in gives one URL for both
        prefs.netConfigBean = ConfigNetBean().apply { apiIp = SystemConfig.testBaseUrl }
        val stored = app.getSharedPreferences("temon_sp", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains(SystemConfig.testBaseUrl))
        assertEquals(SystemConfig.testBaseUrl, BasePreferencesHelperImpl(app).netConfigBean!!.apiIp)

        prefs.mqttConnectProfile = MqttConnectProfileBean().apply { mqttUrl = "tcp://127.0.0.1:1883" }
        assertFalse(File(StoragePaths.sysDir).listFiles()!!.any { it.readText().contains("tcp://") })
        prefs.netConfigBean = ConfigNetBean().apply { apiIp = "http://unknown.example/" }
        assertEquals(SystemConfig.releaseBaseUrl, prefs.netConfigBean!!.apiIp)
        assertNull(prefs.mqttConnectProfile) // release slot is empty
        prefs.netConfigBean = ConfigNetBean().apply { apiIp = SystemConfig.testBaseUrl }
        assertEquals("tcp://127.0.0.1:1883", prefs.mqttConnectProfile!!.mqttUrl)

        prefs.serialInfo = SerialInfo().apply { tempSerial = Serial(true, "温控板", "/dev/ttyS1", 9600) }
        val fresh = BasePreferencesHelperImpl(app)
        assertTrue(fresh.hasSerialInfoCache())
        assertEquals(Serial(true, "温控板", "/dev/ttyS1", 9600), fresh.serialInfo!!.tempSerial)
    }

    @Test
    fun boardExtraSettingsAreSealedSanitizedAndRemovedWhenEmpty() {
        val file = File(app.filesDir, "board_extra.dat")
        val store = BoardExtraSettingsStore({ file })
        store.setLightControlConfig(LightControlConfig(LightControlMode.ALWAYS_ON, listOf(ControlWindow(-5, 2000)), listOf(9, 2, 2)))
        assertFalse(file.readText().contains("addresses"))
        val read = BoardExtraSettingsStore({ file }).getLightControlConfig()!!
        assertEquals(listOf(ControlWindow(0, 1439)), read.windows)
        assertEquals(listOf(2), read.addresses)
        store.setLightControlConfig(null)
        assertFalse(file.exists())
    }

    @Test
    fun storedSettingsCipherSealsAndRejectsForeignText() {
        val plain = """{"apiIp":"http://127.0.0.1:8080/"}"""
        val sealed = SecurePrefsCipher.encrypt(app, plain)
        assertFalse(sealed.contains("127.0.0.1"))
        assertNotEquals(sealed, SecurePrefsCipher.encrypt(app, plain))
        assertEquals(plain, SecurePrefsCipher.decrypt(app, sealed))
        // the context-free variants find the context through Koin; each kind of data has its own key
        val board = SecurePrefsCipher.encryptBoardSettings(plain)
        assertEquals(plain, SecurePrefsCipher.decryptBoardSettings(board))
        assertTrue(runCatching { SecurePrefsCipher.decryptMqttProfile(board) }.isFailure)
        assertTrue(runCatching { SecurePrefsCipher.decrypt(app, "bm90IHNlYWxlZCBieSB1cw==") }.isFailure)
    }
}

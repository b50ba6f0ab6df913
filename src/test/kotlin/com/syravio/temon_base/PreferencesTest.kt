package com.syravio.temon_base

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

/** Preferences as Koin joins them (the bindings of unnamed/AppModule). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the manifest's App class is not built yet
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

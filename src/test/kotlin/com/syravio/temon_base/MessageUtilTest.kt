package com.syravio.temon_base

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.VendFailedChannel
import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.bean.MsgBase
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import com.syravio.temon_base.model.vend.VendErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MQTT pay-result message: device number from the preferences, signed, failure codes on the wire. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageUtilTest {
    @After
    fun stop() = stopKoin()

    @Test
    fun payResultIsSignedAndCarriesWireCodes() {
        val app: Context = ApplicationProvider.getApplicationContext()
        startKoin {
            androidContext(app)
            modules(module { single<BasePreferencesHelper> { BasePreferencesHelperImpl(androidContext()) } })
        }
        GlobalContext.get().get<BasePreferencesHelper>().imei = "VM-0001"
        MessageUtil.init(app)
        val ch = Channel().apply { id = 7; no = 3; price = 250 }
        val json = MessageUtil.putPayResult("A1", listOf(ch), listOf(VendFailedChannel(ch, VendErrorCode.values().first())))

        val msg = Gson().fromJson(json, MsgBase::class.java)
        assertEquals("VM-0001", msg.cID)
        assertTrue(msg.isLegal())
        val fail = JsonParser.parseString(json).asJsonObject["failChs"].asJsonArray[0].asJsonObject
        assertEquals("03", fail["no"].asString)
        assertEquals(VendErrorCode.values().first().wireCode, fail["vendErrorCode"].asInt)
        msg.ts += 1000 // the sign covers cID and the time in seconds
        assertFalse(msg.isLegal())
    }
}

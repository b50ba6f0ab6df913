package com.syravio.temon_base.helper.serial

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import com.syravio.temon_mainboard.codec.SerialDataUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Replies of the JSON temperature and lift boards are read only from the port saved for that board. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComParseDataTest {
    @After
    fun stop() = stopKoin()

    @Test
    fun boardRepliesParseOnlyFromTheirConfiguredPort() {
        startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(module { single<BasePreferencesHelper> { BasePreferencesHelperImpl(androidContext()) } })
        }
        GlobalContext.get().get<BasePreferencesHelper>().saveSerialInfo(SerialInfo().apply {
            tempSerial = Serial(true, "温控板", "/dev/ttyS1", 9600)
            liftSerial = Serial(true, "升降板", "/dev/ttyS2", 9600)
        })
        val temp = SerialDataUtils.stringToHexString("""{"channel":0,"temperature1":4,"temperature2":-18}""")
        val lift = SerialDataUtils.stringToHexString("""{"Position":80,"switch":[0,1]}""")

        assertEquals(-18, ComParseData.parseTemp("/dev/ttyS1", temp)!!.temperature2)
        assertNull(ComParseData.parseTemp("/dev/ttyS2", temp))
        assertEquals(80, ComParseData.parseLift("/dev/ttyS2", lift)!!.Position)
        assertNull(ComParseData.parseLift("/dev/ttyS1", lift))
        // Text that is not JSON gives null, not an exception.
        assertNull(ComParseData.parseTemp("/dev/ttyS1", SerialDataUtils.stringToHexString("T=4")))
    }
}

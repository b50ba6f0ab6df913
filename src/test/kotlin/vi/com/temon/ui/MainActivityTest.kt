package vi.com.temon.ui

import android.view.View
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EnvironmentControlSource
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.core.context.GlobalContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vi.com.temon.Launcher
import vi.com.temon.R

/** The start path goes on from the launch self-check to the home screen, which reacts to MQTT. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class MainActivityTest {

    private fun startHome(): MainActivity {
        val launch = Launcher.start().get()
        assertTrue(Launcher.idleUntil { launch.isFinishing })
        val next = shadowOf(launch.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Launcher.startNext(next) as MainActivity
    }

    @Test
    fun startShowsHomeWithTabsAndStatus() {
        val home = startHome()
        val b = home.binding
        assertEquals(View.VISIBLE, b.mHomeTabContainer.visibility)
        assertEquals(View.VISIBLE, b.mHomeTab1.visibility)
        // the selling template of the stored UI config (uiType 0: the product grid)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mFragment) is ProductFragment)
        // the device number the launch resolved, with the app's version
        assertEquals("host0device0001-V1", b.mTvDevice.text.toString())
        assertTrue(b.mTvTime.text.isNotEmpty())
        // no MQTT profile yet: the vending status banner covers the template
        assertEquals(View.VISIBLE, b.mHomeStatusLayout.visibility)
    }

    @Test
    fun deviceInfoFromMqttReachesTheStatusBar() {
        val home = startHome()
        assertEquals(View.GONE, home.binding.mHomeTabKefu.visibility)
        // as MqttManager posts a downlink: tag = its "cmd", object = the JSON text
        RxBus.post(EventBean(EventEnum.MQTT_DATA, "ACB", """{"cmd":"ACB","status":1,"alias":"A-07","kfqr":"http://127.0.0.1/kf.png"}"""))
        assertTrue(Launcher.idleUntil { home.binding.mTvDevice.text.toString() == "A-07-V1" })
        assertEquals(View.VISIBLE, home.binding.mHomeTabKefu.visibility)
        assertEquals("A-07", home.mPresenter.getDevice()?.alias)
    }

    @Test
    fun ptmpForTheExternalTemperatureBoardIsKeptForIt() {
        startHome()
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        val payload = """{"coolingEnabled":true,"coolingUpper":8,"coolingLower":4,"defrostEnabled":false,"defrostUpper":0,"defrostLower":0,"heatingEnabled":false,"heatingUpper":0,"heatingLower":0}"""
        RxBus.post(EventBean(EventEnum.MQTT_DATA, "PTMP", """{"cmd":"PTMP","config":{"source":"EXTERNAL_TEMP_BOARD","kind":"SETTINGS","payload":$payload}}"""))
        assertTrue(Launcher.idleUntil { prefs.environmentControlSource == EnvironmentControlSource.EXTERNAL_TEMP_BOARD })
        assertEquals(8, prefs.tempSendBean!!.Upper1)
        assertEquals(4, prefs.tempSendBean!!.Lower1)
    }

    @Test
    fun deviceClosedOverMqttOpensTheTipScreen() {
        val home = startHome()
        val app = shadowOf(home.application)
        while (app.nextStartedActivity != null) Unit
        RxBus.post(EventBean(EventEnum.MQTT_DATA, "AFA", """{"cmd":"AFA","status":0}"""))
        assertTrue(Launcher.idleUntil { app.peekNextStartedActivity() != null })
        val next = app.nextStartedActivity
        assertEquals(TipActivity::class.java.name, next.component!!.className)
        assertEquals("获取设备失败或设备已停用", next.getStringExtra("message"))
    }
}

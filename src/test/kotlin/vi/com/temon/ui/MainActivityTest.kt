package vi.com.temon.ui

import android.view.View
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vi.com.temon.Launcher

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
}

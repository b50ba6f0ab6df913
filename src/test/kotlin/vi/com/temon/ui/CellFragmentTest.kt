package vi.com.temon.ui

import android.graphics.Rect
import android.view.View
import com.syravio.temon_base.component.MqttConnectProfileManager
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.model.bean.ConfigUI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vi.com.temon.Launcher
import vi.com.temon.R
import vi.com.temon.databinding.DialogChannelSelectionBinding
import vi.com.temon.databinding.FragmentCellBinding
import vi.com.temon.databinding.ViewChannelNumberPadBinding
import vi.com.temon.ui.view.ChannelSelectionDialog
import java.io.File

/** Keypad template: a typed channel with stock goes to the pay screen; an empty one does not; the keys and the home's channel dialog as they show. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CellFragmentTest {
    private val broker = CustomerKit.Broker()

    @After
    fun tearDown() {
        CustomerKit.closeAll()
        MqttManager.disconnect()
        MqttConnectProfileManager.clearProfile()
        broker.stop()
    }

    @Test
    fun typedChannelWithStockOpensPayAndEmptyChannelStays() {
        TemplateHost.seed(Triple(12, "Cola", 3), Triple(13, "Tea", 0))
        val (activity, cell) = TemplateHost.host(CellFragment())
        val pad = ViewChannelNumberPadBinding.bind(FragmentCellBinding.bind(cell.requireView()).mChannelNumberPad.getChildAt(0))
        fun enter(vararg keys: android.view.View) { keys.forEach { it.performClick() }; pad.tvEnt.performClick(); Launcher.idle() }

        enter(pad.tv1, pad.tv3)
        assertNull(TemplateHost.startedPay(activity))
        enter(pad.tv1, pad.tv2)
        assertEquals(12, TemplateHost.startedPay(activity)!!.getIntExtra("ch", -1))
        assertEquals("", pad.mEtNumber.text.toString())
    }

    /** The home with the keypad template (uiType 2): each key shows its label. */
    @Test
    fun homeKeypadKeysShowTheirLabels() {
        TemplateHost.seed(Triple(12, "Cola", 3))
        TemplateHost.prefs.configUI = ConfigUI().apply { uiType = 2 }
        val home = CustomerKit.readyHome(broker.start()).get()
        val cell = home.supportFragmentManager.findFragmentById(R.id.mFragment) as CellFragment
        val pad = ViewChannelNumberPadBinding.bind(FragmentCellBinding.bind(cell.requireView()).mChannelNumberPad.getChildAt(0))
        pad.tv1.performClick()
        pad.tv2.performClick()
        Launcher.screenshot(home, File("target/keypad.png"))

        val keys = listOf(pad.tv0, pad.tv1, pad.tv2, pad.tv3, pad.tv4, pad.tv5, pad.tv6, pad.tv7, pad.tv8, pad.tv9, pad.tvClear, pad.tvEnt)
        assertEquals((0..9).map { "$it" } + listOf("Clear", "OK"), keys.map { it.text.toString() })
    }

    /** The home's channel tab opens the keypad dialog: its title, countdown and keypad lie apart. */
    @Test
    fun channelDialogLaysTitleCountdownAndKeypadApart() {
        TemplateHost.seed(Triple(12, "Cola", 3))
        TemplateHost.prefs.configUI = ConfigUI().apply { showChannelSelection = true }
        val home = CustomerKit.track(Robolectric.buildActivity(MainActivity::class.java).setup()).get()
        home.binding.mHomeTabChannelSelection.performClick()
        Launcher.idle()
        val dialog = home.supportFragmentManager.findFragmentByTag(ChannelSelectionDialog.TAG) as ChannelSelectionDialog
        val b = DialogChannelSelectionBinding.bind(dialog.requireView())
        fun rect(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        val (title, countdown, pad) = listOf(b.mTvTitle, b.mTvCountdown, b.mChannelNumberPad).map(::rect)
        assertTrue("title $title, countdown $countdown, keypad $pad", title.bottom <= countdown.top && countdown.bottom <= pad.top)
    }
}

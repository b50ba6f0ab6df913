package vi.com.temon.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vi.com.temon.Launcher
import vi.com.temon.databinding.FragmentCellBinding
import vi.com.temon.databinding.ViewChannelNumberPadBinding

/** Keypad template: a typed channel with stock goes to the pay screen; an empty one does not. */
@RunWith(RobolectricTestRunner::class)
class CellFragmentTest {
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
}

package vi.com.temon.ui

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vi.com.temon.Launcher
import vi.com.temon.R
import vi.com.temon.databinding.FragmentProductBinding

/** Product-grid template: shows the Room products; a tap on a stocked one opens pay, a sold-out one does nothing. */
@RunWith(RobolectricTestRunner::class)
class ProductFragmentTest {
    @Test
    fun gridShowsProductsAndTapOpensPay() {
        TemplateHost.seed(Triple(7, "Cola", 2), Triple(8, "Tea", 0))
        val (activity, page) = TemplateHost.host(ProductFragment())
        val rv = FragmentProductBinding.bind(page.requireView()).mRecyclerView
        assertTrue(Launcher.idleUntil { (rv.adapter?.itemCount ?: 0) == 2 })
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        val rows = (0..1).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        val byName = rows.associateBy { it.findViewById<TextView>(R.id.tv_item_product_name).text.toString() }
        assertEquals(setOf("Cola", "Tea"), byName.keys)
        assertEquals(View.VISIBLE, byName.getValue("Tea").findViewById<View>(R.id.stock_layer).visibility)

        byName.getValue("Tea").performClick()
        assertNull(TemplateHost.startedPay(activity))
        byName.getValue("Cola").performClick()
        assertEquals(7, TemplateHost.startedPay(activity)!!.getIntExtra("ch", -1))
    }
}

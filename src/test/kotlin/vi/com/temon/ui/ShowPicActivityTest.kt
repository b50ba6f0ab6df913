package vi.com.temon.ui

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.SystemConfig
import vi.com.temon.R

@RunWith(RobolectricTestRunner::class)
class ShowPicActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    @Test
    fun bigPicturesPageWithIndexAndATapCloses() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ShowPicActivity::class.java)
            .putExtra(SystemConfig.showBigPicKey, "http://127.0.0.1/a.png,,http://127.0.0.1/b.png,")
        val screen = CustomerKit.track(Robolectric.buildActivity(ShowPicActivity::class.java, intent).setup()).get()
        assertEquals(2, screen.binding.viewpager.adapter!!.count)
        assertEquals("1/2", screen.binding.tvPageindex.text.toString())
        screen.binding.viewpager.currentItem = 1
        assertEquals("2/2", screen.binding.tvPageindex.text.toString())
        screen.binding.viewpager.findViewById<android.view.View>(R.id.iv_item_product_pic_only).performClick()
        assertTrue(screen.isFinishing)
    }
}

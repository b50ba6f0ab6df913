package vi.com.temon.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syravio.temon_base.component.MqttConnectProfileManager
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.AppLocaleUtil
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigUI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.AdsHolder
import vi.com.temon.Launcher
import vi.com.temon.R
import vi.com.temon.databinding.FragmentProductBinding
import vi.com.temon.ui.view.GradientBorderDrawable
import vi.com.temon.ui.view.LanguageSwitchDialog
import java.io.File

/** Product-grid template: shows the Room products; a tap on a stocked one opens pay, a sold-out one does nothing; the home around it, with ads and in English. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductFragmentTest {
    private val broker = CustomerKit.Broker()

    @After
    fun tearDown() {
        AdsHolder.setData(null)
        CustomerKit.closeAll()
        MqttManager.disconnect()
        MqttConnectProfileManager.clearProfile()
        broker.stop()
    }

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

    /** With two platform ads the ad area (ADSB sizes it 800 / 2.0 = 400 px) sits over the grid, whose first row stays above the tabs. */
    @Test
    fun homeWithTwoAdsKeepsTheGridOnScreen() {
        val app = RuntimeEnvironment.getApplication()
        AdsHolder.setData(listOf(Color.rgb(255, 160, 0), Color.rgb(0, 150, 136)).mapIndexed { i, color ->
            val png = File(app.cacheDir, "ad$i.png")
            val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(color) }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            ADBean(path = png.absolutePath, type = 0, position = i, duration = 5)
        })
        TemplateHost.seed(Triple(7, "Cola", 2), Triple(8, "Tea", 0))
        val home = CustomerKit.readyHome(broker.start()).get()
        val b = FragmentProductBinding.bind((home.supportFragmentManager.findFragmentById(R.id.mFragment) as ProductFragment).requireView())
        assertTrue(Launcher.idleUntil { b.mRecyclerView.findViewHolderForAdapterPosition(0) != null })
        // the first ad's picture, decoded by Glide on its own threads
        assertTrue(Launcher.idleUntil { b.mMixADView.findViewById<ImageView>(com.syravio.temon_base.R.id.mIvMixPic)?.drawable != null })
        Launcher.screenshot(home, File("target/product_two_ads.png"))

        fun Rect.of(v: View) = apply { IntArray(2).also { v.getLocationInWindow(it) }.let { set(it[0], it[1], it[0] + v.width, it[1] + v.height) } }
        val ads = Rect().of(b.mLayoutVideo)
        val first = Rect().of(b.mRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView)
        val tabs = Rect().of(home.binding.mHomeTabContainer)
        assertEquals(400, ads.height())
        assertTrue("first product $first under the ads $ads and over the tabs $tabs", first.top >= ads.bottom && first.bottom <= tabs.top)
    }

    /** The grid's cart with two products: each row's − and + show their signs, + takes one more, and + at the channel's stock is disabled and looks it. */
    @Test
    fun cartRowsTellTheirMinusAndPlusApart() {
        TemplateHost.seed(Triple(7, "Cola", 1), Triple(8, "Tea", 2))
        TemplateHost.prefs.configUI = ConfigUI().apply { useShoppingCart = true }
        val home = CustomerKit.readyHome(broker.start()).get()
        val b = FragmentProductBinding.bind((home.supportFragmentManager.findFragmentById(R.id.mFragment) as ProductFragment).requireView())
        assertTrue(Launcher.idleUntil { b.mRecyclerView.findViewHolderForAdapterPosition(1) != null })
        (0..1).forEach { b.mRecyclerView.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        fun row(name: String) = (0..1).map { b.mRecyclerCart.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(R.id.mTvTitle).text.toString() == name }
        fun View.sign(id: Int) = findViewById<TextView>(id)
        assertTrue(Launcher.idleUntil { b.mRecyclerCart.findViewHolderForAdapterPosition(1) != null })
        Launcher.screenshot(home, File("target/product_cart.png"))
        assertEquals(listOf("-", "+"), listOf(R.id.mIvDel, R.id.mIvAdd).map { row("Tea").sign(it).text.toString() })
        val colaPlus = row("Cola").sign(R.id.mIvAdd)
        assertFalse(colaPlus.isEnabled)
        assertNotEquals(row("Tea").sign(R.id.mIvAdd).currentTextColor, colaPlus.currentTextColor)
        row("Tea").sign(R.id.mIvAdd).performClick()
        Launcher.idle()
        assertEquals("2", row("Tea").sign(R.id.mTvAmount).text.toString())
    }

    /** Saved Chinese, the home's language tab picks English: the rebuilt home reads English. */
    @Test
    fun languageTabSwitchesTheHomeToEnglish() {
        TemplateHost.seed(Triple(7, "Cola", 2), Triple(8, "Tea", 0))
        TemplateHost.prefs.configUI = ConfigUI().apply { showChannelSelection = true }
        TemplateHost.prefs.configInfoBean = ConfigInfoBean().apply { enabledLanguageCodes = listOf("zh", "en") }
        AppLocaleUtil.persistAndApply(RuntimeEnvironment.getApplication(), "zh")
        val controller = CustomerKit.readyHome(broker.start())
        controller.get().binding.mHomeTabLanguage.performClick()
        Launcher.idle()
        val dialog = controller.get().supportFragmentManager.fragments.filterIsInstance<LanguageSwitchDialog>().single()
        val english = ArrayList<View>().also { dialog.requireView().findViewsWithText(it, "English", View.FIND_VIEWS_WITH_TEXT) }
        english.single().performClick()
        Launcher.idle()
        // the home rebuilt itself: the controller holds the new one
        val home = controller.get()
        Launcher.screenshot(home, File("target/home_en.png"))
        val tabs = listOf(home.binding.mHomeTab1, home.binding.mHomeTabLanguage, home.binding.mHomeTabChannelSelection)
        assertEquals(listOf("Home", "Language", "Channel"), tabs.map { it.findViewById<TextView>(R.id.mTvTitle).text.toString() })
    }

    /** A one-colour border (a sweep needs two) takes its bounds and draws in that colour. */
    @Test
    fun oneColourBorderDrawsPlain() {
        val border = GradientBorderDrawable(1f, intArrayOf(Color.RED), cornerRadiusDp = 0f, strokeWidthDp = 4f)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        border.setBounds(0, 0, 100, 100)
        border.draw(Canvas(bitmap))
        assertEquals(Color.RED, bitmap.getPixel(50, 1))
    }
}

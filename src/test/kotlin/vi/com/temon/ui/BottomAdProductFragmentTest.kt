package vi.com.temon.ui

import android.view.View
import android.widget.TextView
import com.syravio.temon_base.helper.util.AppLocaleUtil
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.DeviceBean
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AdsHolder
import vi.com.temon.Launcher
import vi.com.temon.R
import vi.com.temon.databinding.FragmentProductBottomAdBinding
import vi.com.temon.ui.view.LanguageSwitchDialog

/** The bottom-ad template (uiType 1) as the home shows it: products over the ads, pay, cart, language, tiers, demo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class BottomAdProductFragmentTest {
    private lateinit var home: MainActivity
    private lateinit var b: FragmentProductBottomAdBinding

    private fun startHome(vararg more: Triple<Int, String, Int>, ui: ConfigUI.() -> Unit = {}) {
        TemplateHost.seed(Triple(7, "Cola", 2), Triple(8, "Tea", 0), *more)
        TemplateHost.prefs.configUI = ConfigUI().apply { uiType = 1; ui() }
        home = CustomerKit.track(Robolectric.buildActivity(MainActivity::class.java).setup()).get()
        Launcher.idle()
        val page = home.supportFragmentManager.findFragmentById(R.id.mFragment) as BottomAdProductFragment
        b = FragmentProductBottomAdBinding.bind(page.requireView())
    }

    /** The product rows by name, once the list holds [count] rows. */
    private fun rows(count: Int): Map<String, View> {
        val rv = b.mRecyclerView
        assertTrue(Launcher.idleUntil { rv.adapter?.itemCount == count })
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 1000)
        return (0 until count).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .mapNotNull { row -> row.findViewById<TextView>(R.id.mTvName)?.let { it.text.toString() to row } }.toMap()
    }

    @After
    fun tearDown() = CustomerKit.closeAll()

    @Test
    fun homeShowsProductsOverTheAdsAndATapOpensPay() {
        AdsHolder.setData(listOf(ADBean(path = "http://127.0.0.1/ad1.png", position = 0)))
        startHome()
        val byName = rows(2)
        assertEquals(View.VISIBLE, b.mLayoutBottomAd.visibility)
        assertEquals(View.VISIBLE, byName.getValue("Tea").findViewById<View>(R.id.mLayoutSellout).visibility)

        byName.getValue("Tea").performClick()
        assertNull(TemplateHost.startedPay(home))
        byName.getValue("Cola").performClick()
        assertEquals(7, TemplateHost.startedPay(home)!!.getIntExtra("ch", -1))
    }

    @Test
    fun cartCollectsItemsAndCheckoutPaysAllTheirChannels() {
        startHome { useShoppingCart = true }
        b.mBtnMultiBuy.performClick()
        val cola = rows(2).getValue("Cola")
        cola.performClick()
        cola.performClick()
        Launcher.idle(500)
        assertEquals(View.VISIBLE, b.mLayoutCartBar.visibility)
        assertEquals("2", b.mTvCartHintCount.text.toString())
        assertNull(TemplateHost.startedPay(home))

        b.mBtnCartCheckout.performClick()
        assertArrayEquals(intArrayOf(7, 7), TemplateHost.startedPay(home)!!.getIntArrayExtra("chs"))
    }

    @Test
    fun tierRailFollowsTheDeviceChannelNumbering() {
        TemplateHost.koin()
        // 60 channels a board: channel 61 is the first tier of the second cabinet, not tier 7
        TemplateHost.prefs.device = DeviceBean().apply { channelStartNo = 1; singleBoardChannelCount = 60 }
        startHome(Triple(61, "Juice", 1)) { showProductTierShortcut = true }
        rows(5)
        val labels = (0 until b.mTierShortcutContainer.childCount).map { (b.mTierShortcutContainer.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf(home.getString(R.string.text_bottom_ad_all), "第 1 层", "副柜1第 1 层"), labels)
    }

    @Test
    fun languageButtonSwitchesTheAppLocale() {
        TemplateHost.koin()
        TemplateHost.prefs.configInfoBean = ConfigInfoBean().apply { enabledLanguageCodes = listOf("zh", "en") }
        startHome()
        assertEquals(View.VISIBLE, b.mBtnLanguage.visibility)
        b.mBtnLanguage.performClick()
        Launcher.idle()
        val dialog = home.supportFragmentManager.fragments.filterIsInstance<LanguageSwitchDialog>().single()
        // the host runs in English: picking Chinese switches the app
        dialog.requireView().findViewWithText("中文").performClick()
        Launcher.idle()
        assertEquals("zh", AppLocaleUtil.getSavedLanguageCode(home))
        assertEquals("zh", home.application.resources.configuration.locales[0].language)
    }

    @Test
    fun demoModeShowsTheVendOnTheResultScreenWithoutPay() {
        TemplateHost.koin()
        TemplateHost.prefs.configDevBean = ConfigDevBean().apply { isDemoMode = true }
        startHome()
        rows(2).getValue("Cola").performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(ResultListActivity::class.java.name, next.component!!.className)
        val result = CustomerKit.track(Robolectric.buildActivity(ResultListActivity::class.java, next).setup()).get()
        assertEquals(result.getString(R.string.result_success), result.binding.mTvStatus.text.toString())
    }

    private fun View.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.single()
    }
}

package com.syravio.temon_set

import android.app.Activity
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.syravio.temon_base.databinding.DialogVioBinding
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.ui.activity.CustomFuncSetActivity
import com.syravio.temon_set.ui.activity.FuncSetActivity
import com.syravio.temon_set.ui.activity.NetSetActivity
import com.syravio.temon_set.ui.activity.OtherSetActivity
import com.syravio.temon_set.ui.activity.SetActivity
import com.syravio.temon_set.ui.activity.UISetActivity
import com.syravio.temon_set.ui.activity.UserListActivity
import com.syravio.temon_set.ui.activity.VersionActivity
import com.syravio.temon_set.ui.adapter.UserAdapter
import com.syravio.temon_set.ui.view.FuncItemLayout
import com.syravio.temon_set.ui.view.UserAddDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.SystemConfig

/** Each settings page opens on the stored settings and saves a change where the program reads it. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {

    @get:org.junit.Rule
    val program = ProgramStart()

    private val prefs get() = GlobalContext.get().get<BasePreferencesHelper>()

    private fun <A : Activity> open(cls: Class<A>): A = Robolectric.buildActivity(cls).setup().get()

    private fun FuncItemLayout.toggle() = findViewById<Switch>(R.id.switchButton).performClick()

    private fun vioDialog(host: FragmentActivity): DialogVioBinding {
        ShadowLooper.idleMainLooper()
        return (host.supportFragmentManager.findFragmentByTag("VioDialog") as VioDialog).binding
    }

    private fun toastText() = ShadowToast.getLatestToast().view!!
        .findViewById<TextView>(com.syravio.temon_base.R.id.tv_toast_msg).text.toString()

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    fun homeShowsDeviceAndVersionOpensPagesAndMaintenanceAsksForTheTemporaryKey() {
        prefs.imei = "DEV0001"
        val home = open(SetActivity::class.java)
        // the countdown at the bar's right end, clear of the back arrow
        val subtitle = home.binding.titleBar.findViewById<View>(R.id.subtitle)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, subtitle.visibility)
        assertTrue(subtitle.left >= home.binding.titleBar.findViewById<View>(R.id.arrow).right)
        assertEquals(home.binding.titleBar.width, subtitle.right)
        assertEquals("DEV0001", home.binding.otherItem.getSubTitle())
        assertTrue(home.binding.versionItem.getSubTitle().startsWith("当前：v"))
        home.binding.funcItem.performClick()
        assertEquals(FuncSetActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        home.binding.maintenanceItem.performClick()
        vioDialog(home).apply { mEtInput.setText("12345678"); mBtnPositive.performClick() }
        assertEquals("验证失败，4次后将锁定", toastText()) // no key seed on this machine
    }

    @Test
    fun otherPageSavesNoSerialMode() {
        prefs.configDevBean = null
        val page = open(OtherSetActivity::class.java)
        page.binding.switchNoSerial.toggle()
        assertTrue(prefs.configDevBean!!.isNoSerial)
    }

    @Test
    fun netPageSwitchesTheApiDomainToTest() {
        val release = SystemConfig.testBaseUrl
        SystemConfig.testBaseUrl = "http://127.0.0.2:8090/"
        try {
            prefs.netConfigBean = null
            val page = open(NetSetActivity::class.java)
            page.binding.btnTest.performClick()
            page.binding.btnConfirm.performClick()
            vioDialog(page).mBtnPositive.performClick()
            assertEquals("http://127.0.0.2:8090/", SystemConfig.resolveBaseUrl(prefs.netConfigBean!!.apiIp))
            assertTrue(page.isFinishing)
        } finally {
            SystemConfig.testBaseUrl = release
        }
    }

    @Test
    fun versionPageShowsTheRunningVersion() {
        val page = open(VersionActivity::class.java)
        assertTrue(page.binding.mCurrentVersion.getSubTitle().startsWith("v"))
        assertEquals("无已下载版本", page.binding.mDownloadedVersion.getSubTitle())
    }

    @Test
    fun funcPageSavesThePaymentQrType() {
        prefs.configInfoBean = ConfigInfoBean()
        val page = open(FuncSetActivity::class.java)
        assertEquals("当前选择：支付宝+微信", page.binding.itemQrCode.subTitle)
        page.binding.itemQrCode.performClick()
        vioDialog(page).mLvItems.performItemClick(null, 2, 0)
        assertEquals(2, prefs.configInfoBean!!.qrCodeType)
    }

    @Test
    fun customFuncPageSavesItsSwitches() {
        prefs.nailMachineEnabled = false
        val page = open(CustomFuncSetActivity::class.java)
        page.binding.itemNailMachine.toggle()
        assertTrue(prefs.nailMachineEnabled)
        prefs.nailMachineEnabled = false
    }

    @Test
    fun uiPageSavesTheDraftOnlyOnSave() {
        prefs.configUI = ConfigUI().apply { isVoice = false }
        val page = open(UISetActivity::class.java)
        page.binding.mItemVoice.toggle()
        // an emptied margin field means 0
        page.binding.mItemMargin.performClick()
        vioDialog(page).apply { mEtInput.setText(""); mBtnPositive.performClick() }
        assertEquals(false, prefs.configUI!!.isVoice)
        page.binding.mBtnSave.performClick()
        assertEquals(true, prefs.configUI!!.isVoice)
        assertEquals(0, prefs.configUI!!.margin)
        assertTrue(page.isFinishing)
    }

    @Test
    fun userPageAddsAUserWhoCanLogIn() {
        val page = open(UserListActivity::class.java)
        page.binding.mBtnAdd.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = page.supportFragmentManager.findFragmentByTag("UserAddDialog") as UserAddDialog
        dialog.binding.nameInput.setText("clerk")
        dialog.binding.pwdInput.setText("pw42")
        dialog.binding.positiveButton.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(GlobalContext.get().get<DBHelper>().userExist("clerk", "pw42"))
        assertTrue((page.binding.mRecyclerView.adapter as UserAdapter).data.any { it?.name == "clerk" })
    }
}

package com.syravio.temon_set

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syravio.temon_base.model.bean.EnvironmentControlSource
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.helper.serial.EasySerialTransport
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_set.ui.activity.SetActivity
import com.syravio.temon_set.ui.activity.TempSetActivity
import com.syravio.temon_set.ui.activity.fragment.OnboardCapabilityEditorFragment
import com.syravio.temon_set.ui.activity.fragment.OnboardThermostatEditorFragment
import com.syravio.temon_set.ui.activity.fragment.RelayEnvironmentFragment
import com.syravio.temon_set.ui.activity.fragment.RelayLightEditorFragment
import com.syravio.temon_set.ui.activity.fragment.TemperatureControlFragment
import com.syravio.temon_mainboard.core.ControlWindow
import com.syravio.temon_mainboard.core.LightControlConfig
import com.syravio.temon_mainboard.core.LightControlMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Environment control: the settings home opens /temon_set/temp, whose editors write to a dw105 peer on a socat pty. */
@RunWith(RobolectricTestRunner::class)
class EnvironmentPageTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "env-pty-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private var socat: Process? = null
    private val received = StringBuffer()
    private val prefs get() = GlobalContext.get().get<BasePreferencesHelper>()
    private val appController = GlobalContext.get().get<MainBoardController>()
    private val controller = MainBoardController(EasySerialTransport(), GlobalContext.get().get<MainBoardConfigStore>())

    /** The page and its editors use this test's controller (Koin is shared by all tests of the JVM). */
    private fun bindController(c: MainBoardController) =
        GlobalContext.get().loadModules(listOf(module { single { c } }), allowOverride = true)

    @After
    fun tearDown() {
        controller.release()
        bindController(appController)
        prefs.environmentControlSource = null
        socat?.destroy()
        dir.deleteRecursively()
    }

    /** Plays an adh814e relay board: answers version and status polls, records every frame. */
    private fun startBoard() {
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread {
            FileInputStream(boardPort).use { input ->
                FileOutputStream(boardPort).use { output ->
                    val buffer = ByteArray(512)
                    while (true) {
                        val n = try { input.read(buffer) } catch (e: Exception) { return@Thread }
                        if (n <= 0) return@Thread
                        val chunk = (0 until n).joinToString("") { "%02X".format(buffer[it].toInt() and 0xFF) }
                        received.append(chunk)
                        val reply = when {
                            "0101C1E0" in chunk -> adh(1, *IntArray(16) { 0x31 }) // version
                            "01030020F0" in chunk -> adh(3, 1, *IntArray(8)) // status: idle
                            else -> null
                        }
                        reply?.let { output.write(it) }
                    }
                }
            }
        }.apply { isDaemon = true; start() }
    }

    private fun adh(command: Int, vararg payload: Int): ByteArray {
        val body = (intArrayOf(1, command) + payload).map { it.toByte() }.toByteArray()
        return body + CRC16Util.calcCrc16(body).map { it.toByte() }
    }

    private fun FragmentActivity.editors(): List<Fragment> =
        supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }

    @Test
    fun homeEntryOpensThePageWhichWritesThermostatAndLightToTheBoardAndSwitchesTheSource() {
        startBoard()
        bindController(controller)
        val connected = runBlocking { controller.connect(MainBoardInstallation("adh814e", BoardConnection(ConnectionMode.MANUAL, hostPort, 38400))) }
        assertTrue(connected.message, connected.success)

        val home = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        home.binding.tempItem.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(TempSetActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(TempSetActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()

        // adh814e: relay thermostat and relay cabinet light
        val thermostat = page.editors().filterIsInstance<RelayEnvironmentFragment>().single()
        thermostat.binding.mIvActiveEnable1.performClick()
        thermostat.binding.mEtActiveTarget1.setText("8")
        page.editors().filterIsInstance<RelayLightEditorFragment>().single().binding.lightControlEditor.btnAlwaysOn.performClick()
        val before = received.length
        page.binding.mBtnSave.performClick()
        val deadline = System.currentTimeMillis() + 20_000
        while (page.binding.mTvValidationReport.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertEquals("温度控制：已写入主板\n灯光控制：已写入主板", page.binding.mTvValidationReport.text.toString())
        Thread.sleep(300)
        // the relay runtime took the thermostat: it switched every cabinet 1..4 to a known state and reads them
        val sent = received.substring(before)
        listOf("020300D0F0", "0303008130", "04030030F1").forEach { assertTrue(sent, it in sent) }
        val environment = (controller.state.value as MainBoardState.Connected).installation.environment!!
        val cabinet = environment.getAsJsonObject("thermostat").getAsJsonArray("cabinets")[0].asJsonObject
        assertEquals(8, cabinet["targetTemp"].asInt)
        assertTrue(cabinet["enabled"].asBoolean)
        assertEquals("ALWAYS_ON", environment.getAsJsonObject("light")["mode"].asString)

        page.binding.mBtnSwitchControlSource.performClick()
        assertEquals(EnvironmentControlSource.EXTERNAL_TEMP_BOARD, prefs.environmentControlSource)
        assertEquals("外置温控板", page.binding.mTvTempModeTitle.text.toString())
        assertFalse(page.supportFragmentManager.fragments.any { it is TemperatureControlFragment })
    }

    @Test
    fun onboardThermostatSaveOfAnOnboardTempBoardReachesTheBoard() {
        startBoard()
        bindController(controller)
        val connected = runBlocking { controller.connect(MainBoardInstallation("adh815", BoardConnection(ConnectionMode.MANUAL, hostPort, 38400))) }
        assertTrue(connected.message, connected.success)
        val page = Robolectric.buildActivity(TempSetActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val editor = page.editors().filterIsInstance<OnboardThermostatEditorFragment>().single()
        ((editor.binding.onboardTempEditor.getChildAt(0) as LinearLayout).getChildAt(3) as EditText).setText("7")
        val before = received.length
        page.binding.mBtnSave.performClick()
        val deadline = System.currentTimeMillis() + 20_000
        while (page.binding.mTvValidationReport.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        // the board declares onboardTempConfig, so the groups go out (set temperature, command 04)
        assertTrue(page.binding.mTvValidationReport.text.toString(), page.binding.mTvValidationReport.text.startsWith("温度控制：已写入主板"))
        Thread.sleep(300)
        assertTrue(received.substring(before), "0104" in received.substring(before))
    }

    /** The relay light editor in scheduled mode, its first window typed to start at 07:00. */
    private fun scheduledLightEditorStartingAtSeven(): RelayLightEditorFragment {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val editor = RelayLightEditorFragment.create(MainBoardInstallation("adh814e", BoardConnection(ConnectionMode.MANUAL, "/dev/null", 9600)))
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, editor).commitNow()
        editor.binding.lightControlEditor.btnScheduled.performClick()
        editor.binding.lightControlEditor.startTime1.setText("07:00")
        return editor
    }

    @Test
    fun lightScheduleEditorRejectsAnInvalidWindowAndKeepsAValidOne() {
        val editor = scheduledLightEditorStartingAtSeven()
        val light = editor.binding.lightControlEditor
        light.endTime1.setText("07:00")
        val rejected = runBlocking { editor.save() }
        assertEquals(listOf("灯光时间段无效"), rejected.failedItems)
        light.endTime1.setText("24:00")
        light.endTime2.setText("24:00")
        light.endTime3.setText("24:00")
        val saved = com.google.gson.Gson().fromJson(runBlocking { editor.save() }.payload, LightControlConfig::class.java)
        assertEquals(LightControlMode.SCHEDULED, saved.mode)
        assertEquals(ControlWindow(420, 0), saved.windows[0])
    }

    @Test
    fun lightScheduleEditorKeepsTypedTimesAcrossModeTapsAndSavesTheAllDayRows() {
        val editor = scheduledLightEditorStartingAtSeven()
        val light = editor.binding.lightControlEditor
        light.btnAlwaysOn.performClick()
        light.btnScheduled.performClick()
        val result = runBlocking { editor.save() }
        assertEquals(emptyList<String>(), result.failedItems)
        val saved = com.google.gson.Gson().fromJson(result.payload, LightControlConfig::class.java)
        assertEquals(listOf(ControlWindow(420, 0), ControlWindow(0, 0), ControlWindow(0, 0)), saved.windows)
    }

    @Test
    fun onboardThermostatEditorRejectsAnOutOfRangeTargetAndSavesTheGroups() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val editor = OnboardThermostatEditorFragment().apply {
            arguments = OnboardCapabilityEditorFragment.args(MainBoardInstallation("sk918", BoardConnection(ConnectionMode.MANUAL, "/dev/null", 9600)))
        }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, editor).commitNow()
        val target = (editor.binding.onboardTempEditor.getChildAt(1) as LinearLayout).getChildAt(3) as EditText
        target.setText("120")
        assertFalse(runBlocking { editor.save() }.failedItems.isEmpty())
        target.setText("-5")
        val groups = runBlocking { editor.save() }.payload!!.getAsJsonObject("onboardTempConfig").getAsJsonArray("groups")
        assertEquals(-5, groups[1].asJsonObject["targetTemp"].asInt)
        assertEquals(3, groups.size())
    }
}

package com.syravio.temon_set

import android.view.View
import com.syravio.temon_base.helper.serial.AuxiliarySerialManager
import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.model.bean.EnvironmentControlSource
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.ui.activity.TempSetActivity
import com.syravio.temon_set.ui.activity.fragment.ADH815SK918EnvironmentFragment
import com.syravio.temon_set.ui.activity.fragment.ExternalTempBoardEnvironmentFragment
import com.syravio.temon_set.ui.activity.fragment.M10XEnvironmentFragment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The environment page's board-profile editors (older COMHelper stack): the external temperature
 * board's page and the M10X relay thermostat, each against a peer on a socat pty.
 */
@RunWith(RobolectricTestRunner::class)
class BoardProfileEnvironmentTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "envpage-pty-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private lateinit var socat: Process
    private val received = StringBuffer()
    private val prefs get() = GlobalContext.get().get<BasePreferencesHelper>()

    @Before
    fun setUp() {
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
                        val chunk = String(buffer, 0, n, Charsets.ISO_8859_1)
                        received.append(chunk)
                        // the temperature board answers a read with its three sensors
                        if ("\"wkcmd\":2" in chunk) output.write("""{"channel":0,"temperature1":4,"temperature2":-18,"temperature3":25}""".toByteArray())
                    }
                }
            }
        }.apply { isDaemon = true; start() }
    }

    @After
    fun tearDown() {
        COMHelper.stopEnvironmentControl()
        AuxiliarySerialManager.disconnect()
        COMHelper.release()
        prefs.environmentControlSource = null
        prefs.saveSerialInfo(SerialInfo())
        socat.destroy()
        dir.deleteRecursively()
    }

    private fun TempSetActivity.saveAndReport(): String {
        binding.mBtnSave.performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (binding.mTvValidationReport.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        return binding.mTvValidationReport.text.toString()
    }

    private fun waitFor(text: String): Boolean {
        val deadline = System.currentTimeMillis() + 3_000
        while (text !in received && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return text in received
    }

    @Test
    fun switchingToTheExternalBoardShowsItsPageWhichSetsTheTemperatureThatComHelperThenReads() {
        prefs.saveSerialInfo(SerialInfo().apply { tempSerial = Serial(true, "温控板", hostPort, 9600) })
        val page = Robolectric.buildActivity(TempSetActivity::class.java).setup().get()
        page.binding.mBtnSwitchControlSource.performClick()
        assertEquals(EnvironmentControlSource.EXTERNAL_TEMP_BOARD, prefs.environmentControlSource)
        val editor = page.supportFragmentManager.fragments.filterIsInstance<ExternalTempBoardEnvironmentFragment>().single()
        assertEquals(hostPort, editor.binding.serialPortText.text.toString())

        editor.binding.onboardTempEditor.mEtDw105Target1.setText("4")
        editor.binding.onboardTempEditor.mEtDw105Dead1.setText("3")
        assertEquals("外置温控板：已保存", page.saveAndReport())
        // cooling band 4..7 (and the fixed defrost band), as the board's set command
        assertTrue(received.toString(), waitFor("\"wkcmd\":1"))
        val set = com.google.gson.Gson().fromJson(received.toString(), Map::class.java)
        assertEquals(mapOf("wkcmd" to 1.0, "Upper1" to 7.0, "Lower1" to 4.0, "Upper2" to -1.0, "Lower2" to -10.0), set)
        assertEquals(7, prefs.tempSendBean!!.Upper1)

        // COMHelper reads the board the page configured
        COMHelper.initSerial()
        received.setLength(0)
        assertEquals(BoardCommandResult.SENT, COMHelper.readTemp(1))
        assertTrue(received.toString(), waitFor("\"wkcmd\":2"))
    }

    @Test
    fun m10xEditorSavesTheThermostatThroughComHelperToTheBoard() {
        prefs.saveSerialInfo(SerialInfo().apply { mainSerial = Serial(true, "主板", hostPort, 9600, "m101j") })
        assertTrue(COMHelper.initSerial())
        val page = Robolectric.buildActivity(TempSetActivity::class.java).setup().get()
        val editor = page.supportFragmentManager.fragments.filterIsInstance<M10XEnvironmentFragment>().single()

        editor.binding.enableIcon1.performClick()
        editor.binding.targetInput1.setText("8")
        assertEquals("主板环境控制：已保存", page.saveAndReport())
        val cabinet = prefs.thermostatControlConfig!!.cabinets.first { it.address == 1 }
        assertTrue(cabinet.enabled)
        assertEquals(8, cabinet.targetTemp)
        // the thermostat switched cabinet 1's relays off (m101j command 08 to address 1)
        val hex = { received.toString().toByteArray(Charsets.ISO_8859_1).joinToString("") { "%02X".format(it) } }
        val deadline = System.currentTimeMillis() + 3_000
        while ("0108" !in hex() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(hex(), "0108" in hex())
    }

    @Test
    fun adh815EditorShowsOnlyTargetsAndWritesTheOnboardGroupsToTheBoard() {
        prefs.saveSerialInfo(SerialInfo().apply { mainSerial = Serial(true, "主板", hostPort, 38400, "adh815") })
        assertTrue(COMHelper.initSerial())
        val page = Robolectric.buildActivity(TempSetActivity::class.java).setup().get()
        val rows = page.supportFragmentManager.fragments.filterIsInstance<ADH815SK918EnvironmentFragment>().single().binding.onboardTempEditor
        assertEquals(View.GONE, rows.mEtDw105Dead1.visibility)
        rows.mIvDw105Enable1.performClick()
        rows.mEtDw105Target1.setText("6")
        assertEquals("主板环境控制：已保存", page.saveAndReport())
        assertEquals(6, prefs.onboardTempConfig!!.groups.first { it.address == 1 }.targetTemp)
        // set temperature (command 04) for group 1: cooling, 6 degrees
        val hex = { received.toString().toByteArray(Charsets.ISO_8859_1).joinToString("") { "%02X".format(it) } }
        val deadline = System.currentTimeMillis() + 3_000
        while ("0104" !in hex() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(hex(), "01040" in hex())
    }
}

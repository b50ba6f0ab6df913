package com.syravio.temon_set

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.syravio.temon_base.helper.serial.EasySerialTransport
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_set.ui.activity.TempSetActivity
import com.syravio.temon_set.ui.activity.fragment.EasyTouchEnvironmentFragment
import com.syravio.temon_set.ui.activity.fragment.UnionCreatorEnvironmentFragment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The middle-generation editors the capability pages host: easy_touch (against a board peer) and union_creator. */
@RunWith(RobolectricTestRunner::class)
class MiddleGenerationEditorsTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "envpage-et-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private var socat: Process? = null
    private val threads = mutableListOf<Thread>()
    private val received = StringBuffer()
    private val appController = GlobalContext.get().get<MainBoardController>()
    private val controller = MainBoardController(EasySerialTransport(), GlobalContext.get().get<MainBoardConfigStore>())

    private fun bindController(c: MainBoardController) =
        GlobalContext.get().loadModules(listOf(module { single { c } }), allowOverride = true)

    @After
    fun tearDown() {
        controller.release()
        bindController(appController)
        threads.forEach(Thread::interrupt)
        socat?.destroy()
        dir.deleteRecursively()
    }

    /**
     * Plays an easy_touch board: polls (76 01) every 200 ms, answers the host's restart (76 07)
     * with its startup (78) and box-11 inventory (79) frames, ACKs (76 00) a system config (76 06).
     */
    private fun startEasyTouch() {
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val output = FileOutputStream(boardPort)
        fun frame(vararg body: Int) = body + intArrayOf(body.sum() and 0xFF)
        fun info(address: Int, size: Int, vararg payload: Int) = frame(address, 0xEF, 0xEE, 0xFE, *payload.copyOf(size - 5))
        fun write(f: IntArray) = synchronized(output) { output.write(ByteArray(f.size) { f[it].toByte() }); output.flush(); Thread.sleep(100) }
        threads += Thread {
            FileInputStream(boardPort).use { input ->
                val buffer = ByteArray(512)
                while (!Thread.currentThread().isInterrupted) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return@Thread }
                    if (n <= 0) return@Thread
                    val hex = (0 until n).joinToString("") { "%02X".format(buffer[it].toInt() and 0xFF) }
                    received.append(hex)
                    if (hex.startsWith("7607")) { write(info(0x78, 25, 0x01, *IntArray(12), 0x01, 0x01)); write(info(0x79, 60, 11, *IntArray(6), *IntArray(48) { 5 })) }
                    if (hex.startsWith("7606")) write(frame(0x76, 0x00))
                }
            }
        }
        threads += Thread {
            while (!Thread.currentThread().isInterrupted) {
                write(frame(0x76, 0x01, *IntArray(13)))
                try { Thread.sleep(200) } catch (e: InterruptedException) { return@Thread }
            }
        }
        threads.forEach { it.isDaemon = true; it.start() }
    }

    @Test
    fun easyTouchEditorWritesTheCabinetSystemConfigToTheBoard() {
        startEasyTouch()
        bindController(controller)
        val connected = runBlocking { controller.connect(MainBoardInstallation("easy_touch", BoardConnection(ConnectionMode.MANUAL, hostPort, 19200))) }
        assertTrue(connected.message, connected.success)
        val page = Robolectric.buildActivity(TempSetActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val editor = page.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<EasyTouchEnvironmentFragment>().first()
        val row = editor.binding.environmentContainer.getChildAt(0)
        row.findViewById<android.widget.EditText>(R.id.mEtEasyTouchCoolingTarget).setText("6")

        page.binding.mBtnSave.performClick()
        val deadline = System.currentTimeMillis() + 20_000
        while (page.binding.mTvValidationReport.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertEquals("温度控制：已写入主板\n灯光控制：已写入主板", page.binding.mTvValidationReport.text.toString())
        Thread.sleep(500)
        // system config (76 06) for cabinet type 11 with cooling target 6
        val config = Regex("76060B[0-9A-F]*").find(received)?.value
        assertTrue(received.toString(), config != null && config.length >= 36 && config.substring(30, 32) == "06")
    }

    @Test
    fun unionCreatorEditorRefusesAnEmptyPeakWindowAndGivesTheBoardItsCycleConfig() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val editor = UnionCreatorEnvironmentFragment.create(MainBoardInstallation("union_creator", BoardConnection(ConnectionMode.MANUAL, "/dev/null", 9600)))
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, editor).commitNow()
        editor.binding.mEtUnionCompressorHighStop.setText("08-00")
        assertEquals(listOf("压缩机高峰开始和结束时间不能相同"), runBlocking { editor.save() }.failedItems)
        editor.binding.mEtUnionCompressorHighStop.setText("21-00")
        editor.binding.mSwitchUnionCompressor.isChecked = true
        val payload = runBlocking { editor.save() }.payload!!
        assertEquals("21-00", payload["compressorHighPerformanceStop"].asString)
        assertTrue(payload["compressorSwitch"].asBoolean)
    }
}

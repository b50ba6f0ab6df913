package com.syravio.temon_set

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.syravio.temon_base.helper.serial.EasySerialTransport
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_set.ui.activity.fragment.BasicControlFragment
import com.syravio.temon_set.ui.activity.fragment.CapabilityHostFragment
import com.syravio.temon_set.ui.activity.fragment.YungeYhBasicControlFragment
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

/** The basic-control page of a connected yunge_yh board reads its temperature status from a pty peer. */
@RunWith(RobolectricTestRunner::class)
class YungeYhBasicControlTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "boardsb-yh-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
    private val appController = GlobalContext.get().get<MainBoardController>()
    private val controller = MainBoardController(EasySerialTransport(), GlobalContext.get().get<MainBoardConfigStore>())

    private fun bind(c: MainBoardController) = GlobalContext.get().loadModules(listOf(module { single { c } }), allowOverride = true)

    @After
    fun tearDown() {
        controller.release()
        bind(appController)
        socat.destroy()
        dir.deleteRecursively()
    }

    /** Modbus RTU frame with CRC-16 (0xA001), low byte first. */
    private fun frame(vararg body: Int): ByteArray {
        var crc = 0xFFFF
        body.forEach { v -> crc = crc xor v; repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 } }
        return (body + intArrayOf(crc and 0xFF, crc ushr 8)).map { it.toByte() }.toByteArray()
    }

    @Test
    fun basicControlShowsTheYhEditorWithCabinetOutletAndCoolingState() {
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread {
            FileInputStream(boardPort).use { input ->
                FileOutputStream(boardPort).use { output ->
                    val buffer = ByteArray(64)
                    while (true) {
                        val n = try { input.read(buffer) } catch (e: Exception) { return@Thread }
                        if (n < 8) return@Thread
                        // version (register 0) and status (register 0x10: 5.0 ℃, -10.0 ℃, cooling)
                        when (buffer[3].toInt()) {
                            0x00 -> output.write(frame(1, 3, 4, 1, 2, 0x0A, 0xFF))
                            0x10 -> output.write(frame(1, 3, 14, 0x00, 0x32, 0xFF, 0x9C, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0))
                        }
                    }
                }
            }
        }.apply { isDaemon = true; start() }
        val installation = MainBoardInstallation("yunge_yh", BoardConnection(ConnectionMode.MANUAL, hostPort, 9600))
        val connected = runBlocking { controller.connect(installation) }
        assertTrue(connected.message, connected.success)
        bind(controller)

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val page = BasicControlFragment().apply { arguments = CapabilityHostFragment.arguments(installation) }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        ShadowLooper.idleMainLooper()
        val editor = page.childFragmentManager.fragments.single() as YungeYhBasicControlFragment
        val status = editor.requireView().findViewById<TextView>(R.id.mTvYhTempStatus)
        val until = System.currentTimeMillis() + 5_000
        while (!status.text.startsWith("柜内温度：5") && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertEquals("柜内温度：5℃\n出风口温度：-10℃\n压缩机状态：制冷中", status.text.toString())
    }
}

package com.syravio.temon_mainboard

import android.app.Application
import com.syravio.temon_base.helper.serial.EasySerialTransport
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest
import com.syravio.temon_mainboard.codec.CRC16Util
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The controller drives a step-motor board over the serial stand-in on one end of a socat pty
 * pair; the test plays the board on the other end. (Robolectric: the coroutine library looks for
 * android.os.Build, which only the sandbox can initialise.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainBoardControllerSerialTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "mb-pty-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private lateinit var socat: Process
    private lateinit var controller: MainBoardController
    private lateinit var board: Thread
    @Volatile private var resultCode = 0
    private val received = mutableListOf<String>()
    private val stored = mutableListOf<MainBoardInstallation>()

    @Before
    fun setUp() {
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        board = Thread(::playBoard).apply { isDaemon = true; start() }
        controller = MainBoardController(EasySerialTransport(), object : MainBoardConfigStore {
            override suspend fun load() = stored.lastOrNull()
            override suspend fun replace(config: MainBoardInstallation) { stored += config }
            override suspend fun clear() = stored.clear()
        })
    }

    @After
    fun tearDown() {
        controller.release()
        board.interrupt()
        socat.destroy()
        dir.deleteRecursively()
    }

    /** Answers heartbeats with "idle" until a vend frame came, then with "complete, code = resultCode". */
    private fun playBoard() {
        FileInputStream(boardPort).use { input ->
            FileOutputStream(boardPort).use { output ->
                var vendChannel: Int? = null
                val buffer = ByteArray(256)
                while (!Thread.currentThread().isInterrupted) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return }
                    if (n <= 0) return
                    val hex = (0 until n).joinToString("") { "%02X".format(buffer[it].toInt() and 0xFF) }
                    synchronized(received) { received += hex }
                    when (buffer[3].toInt()) {
                        5 -> vendChannel = buffer[4].toInt() and 0xFF
                        3 -> output.write(frame(vendChannel?.let { listOf(0x03, 0x02, it, resultCode) } ?: listOf(0x03, 0x00, 0x00)))
                    }
                }
            }
        }
    }

    private fun frame(payload: List<Int>): ByteArray {
        val body = (listOf(0x55, payload.size + 3, 0x01) + payload).map { it.toByte() }.toByteArray()
        val crc = CRC16Util.calcCrc16(body)
        return body + byteArrayOf(crc[0].toByte(), crc[1].toByte())
    }

    private fun connectAndVend(channel: String): List<VendEvent> = runBlocking {
        val installation = MainBoardInstallation("step_motor", BoardConnection(ConnectionMode.MANUAL, hostPort, 9600))
        val connected = controller.connect(installation)
        assertTrue(connected.message, connected.success)
        assertTrue(controller.state.value is MainBoardState.Connected)
        assertEquals(hostPort, stored.single().connection.port)
        controller.vend(VendRequest(channel)).toList()
    }

    @Test
    fun connectsAndVendsOneChannelOverTheSerialPort() {
        val events = connectAndVend("3")
        assertEquals(VendEvent.Accepted, events.first())
        assertEquals(VendEvent.Success(code = 0), events.last())
        // The vend frame went out for zero-based channel 2 with the board's CRC.
        assertTrue(synchronized(received) { received.any { it.startsWith("550B010502") } })
    }

    @Test
    fun boardFailureCodeReachesTheCallerAsItsVendErrorCode() {
        resultCode = 3
        val failed = connectAndVend("1").last() as VendEvent.Failed
        assertEquals(VendErrorCode.MOTOR_TIMEOUT, failed.failure.vendErrorCode)
        assertEquals(3, failed.failure.protocolCode)
    }

    @Test
    fun portThatCannotOpenFailsTheConnectAndVendsReportNotConnected() = runBlocking {
        val missing = MainBoardInstallation("step_motor", BoardConnection(ConnectionMode.MANUAL, File(dir, "none").path, 9600))
        assertFalse(controller.connect(missing).success)
        assertTrue(controller.state.value is MainBoardState.Failed)
        assertTrue(stored.isEmpty())
        val failed = controller.vend(VendRequest("1")).toList().single() as VendEvent.Failed
        assertEquals(VendErrorCode.BOARD_NOT_CONNECTED, failed.failure.vendErrorCode)
    }
}

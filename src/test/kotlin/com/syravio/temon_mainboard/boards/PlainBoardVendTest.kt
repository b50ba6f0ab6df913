package com.syravio.temon_mainboard.boards

import android.app.Application
import com.google.gson.JsonObject
import com.syravio.temon_base.helper.serial.EasySerialTransport
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest
import com.syravio.temon_mainboard.boards.adh815_wrapped.protocol.Adh815WrappedFrameCodec
import com.syravio.temon_mainboard.boards.huie.protocol.HuiEFrameCodec
import com.syravio.temon_mainboard.boards.lyy_box.protocol.LyyBoxFrameCodec
import com.syravio.temon_mainboard.codec.CRC16Util
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** How a board answers: request (substring of what the host wrote) → reply; result is null until the vend frame came. */
class Rule(val request: String, val reply: (chunk: String, result: Int?) -> String?)

class PlainBoard(
    val id: String,
    val vend: String,
    val ok: Int,
    val bad: Int,
    val error: VendErrorCode,
    val rules: List<Rule>,
    val channel: String = "1",
    val settings: JsonObject = JsonObject(),
    val name: String = id,
) {
    override fun toString() = name
}

/**
 * Each plain-runtime board family vends through MainBoardController over the serial stand-in on
 * one end of a socat pty pair, while the test plays the board with that protocol's frames on the
 * other end: one vend the board reports done, one it reports failed (mapped to its VendErrorCode).
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(application = Application::class)
class PlainBoardVendTest(private val board: PlainBoard) {
    private val dir = File(System.getProperty("java.io.tmpdir"), "bp-pty-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private lateinit var socat: Process
    private lateinit var controller: MainBoardController
    @Volatile private var result = 0
    @Volatile private var vended = false

    @Before
    fun setUp() {
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread(::playBoard).apply { isDaemon = true; start() }
        controller = MainBoardController(EasySerialTransport(), object : MainBoardConfigStore {
            override suspend fun load(): MainBoardInstallation? = null
            override suspend fun replace(config: MainBoardInstallation) = Unit
            override suspend fun clear() = Unit
        })
    }

    @After
    fun tearDown() {
        controller.release()
        socat.destroy()
        dir.deleteRecursively()
    }

    private fun playBoard() {
        FileInputStream(boardPort).use { input ->
            FileOutputStream(boardPort).use { output ->
                val buffer = ByteArray(512)
                while (true) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return }
                    if (n <= 0) return
                    val chunk = (0 until n).joinToString("") { "%02X".format(buffer[it].toInt() and 0xFF) }
                    if (board.vend in chunk) vended = true
                    val reply = board.rules.filter { it.request in chunk }
                        .mapNotNull { it.reply(chunk, result.takeIf { vended }) }.joinToString("")
                    if (reply.isNotEmpty()) output.write(reply.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                }
            }
        }
    }

    private fun vend(code: Int): VendEvent = runBlocking {
        result = code
        vended = false
        controller.vend(VendRequest(board.channel)).toList().last()
    }

    @Test
    fun vendsAndMapsTheBoardFailure() {
        val connected = runBlocking {
            controller.connect(MainBoardInstallation(board.id, BoardConnection(ConnectionMode.MANUAL, hostPort, null), board.settings))
        }
        assertTrue(connected.message, connected.success)
        val done = vend(board.ok)
        assertTrue(done.toString(), done is VendEvent.Success)
        val failed = vend(board.bad) as VendEvent.Failed
        assertEquals(board.error, failed.failure.vendErrorCode)
    }

    companion object {
        private fun crc(body: String) = CRC16Util.getCrc(CRC16Util.calcCrc16(body.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
        private fun hex(vararg bytes: Int) = bytes.joinToString("") { "%02X".format(it and 0xFF) }
        private fun withCrc(body: String) = body + crc(body)

        /** ADH815-style reply: address 01, command, payload, CRC16. */
        private fun adh(command: Int, vararg payload: Int) = withCrc(hex(1, command, *payload))
        private val adhVersion = adh(1, *IntArray(16) { 0x31 })
        private fun adhStatus(result: Int?) = adh(3, if (result == null) 1 else 2, 0, result ?: 0)

        /** M101J/M102/M109 reply: address 00, command, 16 data bytes (state at 0, code at 2), CRC16. */
        private fun m10x(command: Int, state: Int = 0, code: Int = 0) = withCrc(hex(0, command, state, 0, code, *IntArray(13)))
        private fun m10xStatus(result: Int?) = m10x(3, if (result == null) 1 else 2, result ?: 0)
        private const val M10X_READ = "010300000000000000000000000000000000D0E8"
        private const val M10X_VEND = "0105000300000000000000000000000000007048"

        private fun tcn(state: Int, error: Int, detail: Int) = hex(0, state, error, detail, (state + error + detail) and 0xFF)

        private fun dida(result: Int) = IntArray(40).also {
            it[0] = 0x0D; it[1] = 0x1D; it[2] = 40; it[4] = 0x60; it[6] = 1; it[7] = result
            it[37] = (2 until 37).fold(0) { acc, i -> acc xor it[i] }; it[38] = 0x0D; it[39] = 0x0A
        }.let { hex(*it) }

        private fun ys(state: Int, detection: Int, code: Int): String {
            val body = hex(2, 0, 7, 0, 0, 0, state, detection, 0, code, 0)
            val c = CRC16Util.calcCrc16(body.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            return body + hex(c[1], c[0])
        }

        private fun ascii(text: String) = text.toByteArray().joinToString("") { "%02X".format(it) }

        private fun huieResult(chunk: String, result: Int): String {
            val request = HuiEFrameCodec.decode(chunk.substring(chunk.indexOf("0D2428")).take(80))!!.bytes
            val data = request.copyOfRange(5, request.size - 3).also { it[3] = result; it[18] = 1 }
            return HuiEFrameCodec.encode(0x60, data)!!
        }

        /** The DW105 board's replies, shared by both dw105 rows: to the 0C query, and to the vend (05) with its result. */
        private val dw105Rules = listOf(
            Rule("AA44560C01000000000000000000000000C570AA") { _, _ -> withCrc(hex(0xAA, 0x44, 0x56, 0x0C, 1, 0, 25, *IntArray(10))) + "AA" },
            Rule("AA44560501") { _, r -> withCrc(hex(0xAA, 0x44, 0x56, 2, 1, if (r == 0) 0 else 1, 0, r ?: 0, *IntArray(9))) + "AA" })

        private fun dds(head: Int, code: Int) = hex(head, 1, 1, code, head xor 1 xor 1 xor code)

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun boards() = listOf(
            PlainBoard("adh815", "0105002350", 0, 1, VendErrorCode.MOTOR_OVERCURRENT, listOf(
                Rule("0101C1E0") { _, _ -> adhVersion }, Rule("01034021") { _, r -> adhStatus(r) })),
            PlainBoard("adh815_wrapped", "5AA50501050023507E", 0, 1, VendErrorCode.MOTOR_OVERCURRENT, listOf(
                Rule("5AA5040101C1E0A7") { _, _ -> Adh815WrappedFrameCodec.wrap(adhVersion) },
                Rule("5AA5040103402169") { _, r -> Adh815WrappedFrameCodec.wrap(adhStatus(r)) })),
            PlainBoard("sk918", "0105002350", 0, 1, VendErrorCode.MOTOR_OVERCURRENT, listOf(
                Rule("0101C1E0") { _, _ -> adhVersion }, Rule("01034021") { _, r -> adhStatus(r) })),
            PlainBoard("adh814e", "0105002350", 8, 2, VendErrorCode.MOTOR_OVERCURRENT, listOf(
                Rule("0101C1E0") { _, _ -> adhVersion },
                Rule("01030020F0") { _, r -> adh(3, if (r == null) 1 else 2, 0, r ?: 0, *IntArray(6)) })),
            PlainBoard("s102", M10X_VEND, 0, 1, VendErrorCode.MOTOR_OVERCURRENT, listOf(
                Rule("0101000000000000000000000000000000007188") { _, _ -> m10x(1) }, Rule(M10X_READ) { _, r -> m10xStatus(r) })),
            PlainBoard("m101j", M10X_VEND, 0, 2, VendErrorCode.MOTOR_DISCONNECTED, listOf(Rule(M10X_READ) { _, r -> m10xStatus(r) })),
            PlainBoard("m109", M10X_VEND, 0, 3, VendErrorCode.MOTOR_TIMEOUT, listOf(
                Rule("0101000000000000000000000000000000007188") { _, _ -> m10x(1) },
                Rule("012B000000000000000000000000000000004EE0") { _, _ -> m10x(0x2B) },
                Rule(M10X_READ) { _, r -> m10xStatus(r) }), channel = "110"),
            PlainBoard("dw105", "AA4456050100030000001B5800000000006524AA", 0, 2, VendErrorCode.MOTOR_UNDERCURRENT, dw105Rules),
            PlainBoard("dw105", "AA445605013B020000001B58", 0, 2, VendErrorCode.MOTOR_UNDERCURRENT, dw105Rules,
                channel = "60", settings = JsonObject().apply { addProperty("group1RunMode", 2) }, name = "dw105 two-wire motor channel 60"),
            PlainBoard("ys_tcn_190828", "02000C01", 0, 3, VendErrorCode.MOTOR_DISCONNECTED, listOf(
                Rule("02000300000003C13C") { _, r -> if (r == null) ys(1, 0, 0) else ys(0, if (r == 0) 1 else 0, r) })),
            PlainBoard("yl", "AA53313000000052AC", 0x31, 0x32, VendErrorCode.BOARD_REPORTED_FAILURE, listOf(
                Rule("AA52313000000053AC") { _, r -> hex(0xAA, 0x31, r ?: 0, 0x31 xor (r ?: 0), 0) })),
            PlainBoard("dida", "0D1D2800600001", 1, 2, VendErrorCode.BOARD_REPORTED_FAILURE, listOf(
                Rule("0D1D2800600001") { _, r -> dida(r!!) })),
            PlainBoard("s427", ascii("Channelopen=11"), 3, 2, VendErrorCode.BOARD_REPORTED_FAILURE, listOf(
                Rule(ascii("Readversion=1")) { _, _ -> ascii("#*PCB_ADD=1,Version=V1\r\n") },
                Rule(ascii("ChannelopenStatus=11")) { _, r -> ascii("#*PCB_ADD=1,ChannelopenStatus=${r ?: 1}\r\n") })),
            PlainBoard("huie", "0D242800600001", 0xA0, 0x01, VendErrorCode.BOARD_REPORTED_FAILURE, listOf(
                Rule("0D2409008000890D0A") { _, _ -> HuiEFrameCodec.encode(0x80, IntArray(2)) },
                Rule("0D242800600001") { chunk, r -> huieResult(chunk, r!!) })),
            PlainBoard("dds_lock", "8A0101119B", 0x11, 0x22, VendErrorCode.LOCK_NOT_OPEN, listOf(
                Rule("8001011292") { _, _ -> dds(0x80, 0x11) }, Rule("8A0101119B") { _, r -> dds(0x8A, r!!) })),
            PlainBoard("lyy_box", "FC5503010101FFF9", 1, 0, VendErrorCode.BOARD_REPORTED_FAILURE, listOf(
                Rule("FC5503020000FFFA") { _, _ -> LyyBoxFrameCodec.frame(2, byteArrayOf(0, 1)) },
                Rule("FC5503010101FFF9") { _, r -> LyyBoxFrameCodec.frame(1, byteArrayOf(1, 1, r!!.toByte())) })),
            PlainBoard("tcn_green_spring", "00FF01FE55AA", 0, 0x50, VendErrorCode.MOTOR_TIMEOUT, listOf(
                Rule("00FFDC2355AA") { _, _ -> tcn(0, 25, 0) },
                Rule("00FF798655AA") { _, _ -> tcn(0, 0, 0) },
                Rule("00FF01FE55AA") { _, r -> tcn(0x5D, r!!, 0) })),
            PlainBoard("tcn_green_spring", "00FF50AF55AA", 0, 0x50, VendErrorCode.MOTOR_TIMEOUT, listOf(
                Rule("00FFDC2355AA") { _, _ -> tcn(0, 25, 0) },
                Rule("00FFC83755AA") { _, _ -> tcn(0, 0, 0) },
                Rule("00FF50AF55AA") { _, r -> tcn(0x5D, r!!, 0) }), channel = "80", name = "tcn_green_spring last channel 80"),
        )
    }
}

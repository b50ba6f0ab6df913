package com.syravio.temon_mainboard.boards

import com.syravio.temon_base.helper.serial.EasySerialTransport
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest
import com.syravio.temon_mainboard.codec.CRC16Util
import com.temon.serial.easy.EasySerial
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.boards.huie.protocol.HuiEFrameCodec
import com.syravio.temon_mainboard.boards.huie_y.protocol.HuiEYFrameCodec
import com.syravio.temon_mainboard.boards.lb.LbFrameCodec
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartDeviceId
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartFrameCodec
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Stateful-runtime boards driven through MainBoardController over the serial stand-in on one end
 * of a socat pty pair. The test plays the board: [Board.answer] replies to each host frame, and
 * [Board.unsolicited] (for board-initiated protocols) is written on its own every 200 ms.
 * One vend per case: [failCode] null plays a good vend, otherwise the board reports that code.
 * Runs in the Robolectric sandbox, so android classes the serial stand-in touches stay out of the
 * plain JVM that later Robolectric tests share.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(application = Application::class)
class StatefulBoardSerialTest(
    private val name: String,
    private val board: Board,
    private val failCode: Int?,
    private val expectedFailure: VendErrorCode?,
) {
    abstract class Board(val driverId: String, val baud: Int, val channel: String) {
        @Volatile var vended = false
        open val settings = JsonObject()
        /** The environment installed with the board, applied at connect. */
        open val environment: JsonObject? = null
        /** False until the board has finished its start-up exchange; the vend waits for it. */
        @Volatile var ready = true
        abstract fun answer(frame: IntArray, failCode: Int?): List<IntArray>
        /** Host frames that arrive in one read, one by one; [length] gives a frame's size from its head. */
        open fun length(head: IntArray): Int = head.size
        fun split(bytes: IntArray): List<IntArray> = generateSequence(0) { it + length(bytes.copyOfRange(it, bytes.size)).coerceAtLeast(1) }
            .takeWhile { it < bytes.size }.map { bytes.copyOfRange(it, minOf(bytes.size, it + length(bytes.copyOfRange(it, bytes.size)))) }.toList()
        open fun unsolicited(failCode: Int?): IntArray? = null
        /** Codes a failure may also carry where two parts of the program report it and the first wins. */
        open val alsoReportedAs = emptySet<VendErrorCode>()
        /** A check of what the board saw, or of what the host now reports, run after the vend. */
        open fun verify(controller: MainBoardController) = Unit
        open fun close() {}
    }

    private val dir = File(System.getProperty("java.io.tmpdir"), "sb-pty-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private lateinit var socat: Process
    private lateinit var controller: MainBoardController
    private val threads = mutableListOf<Thread>()

    @Before
    fun setUp() {
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val output = FileOutputStream(boardPort)
        // Writes are 100 ms apart, so the host reads each board frame on its own.
        fun write(frame: IntArray) = synchronized(output) { output.write(ByteArray(frame.size) { frame[it].toByte() }); output.flush(); Thread.sleep(100) }
        threads += Thread {
            FileInputStream(boardPort).use { input ->
                val buffer = ByteArray(512)
                while (!Thread.currentThread().isInterrupted) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return@Thread }
                    if (n <= 0) return@Thread
                    board.split(IntArray(n) { buffer[it].toInt() and 0xFF }).forEach { frame -> board.answer(frame, failCode).forEach(::write) }
                }
            }
        }
        threads += Thread {
            while (!Thread.currentThread().isInterrupted) {
                board.unsolicited(failCode)?.let(::write)
                try { Thread.sleep(200) } catch (e: InterruptedException) { return@Thread }
            }
        }
        threads.forEach { it.isDaemon = true; it.start() }
        controller = MainBoardController(EasySerialTransport(), object : MainBoardConfigStore {
            private var stored: MainBoardInstallation? = null
            override suspend fun load() = stored
            override suspend fun replace(config: MainBoardInstallation) { stored = config }
            override suspend fun clear() { stored = null }
        })
    }

    @After
    fun tearDown() {
        controller.release()
        board.close()
        threads.forEach(Thread::interrupt)
        socat.destroy()
        dir.deleteRecursively()
    }

    @Test
    fun connectsThenVendsOneChannel() = runBlocking {
        val connected = controller.connect(MainBoardInstallation(board.driverId, BoardConnection(ConnectionMode.MANUAL, hostPort, board.baud), board.settings, board.environment))
        assertTrue(connected.message, connected.success)
        if (!board.ready) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!board.ready && System.currentTimeMillis() < deadline) Thread.sleep(20)
            Thread.sleep(500) // the host reads the board's last start-up reply
        }
        val events = controller.vend(VendRequest(board.channel, priceCents = 300)).toList()
        assertEquals(VendEvent.Accepted, events.first())
        val last = events.last()
        if (expectedFailure == null) {
            assertTrue("$name: $events", last is VendEvent.Success)
        } else {
            assertTrue("$name: $events", last is VendEvent.Failed)
            val code = (last as VendEvent.Failed).failure.vendErrorCode
            if (code !in board.alsoReportedAs) assertEquals(expectedFailure, code)
        }
        board.verify(controller)
    }

    companion object {
        /** FF 00, direction, command, length, data, additive checksum from direction on. */
        class Chuanyi : Board("chuanyi", 9600, "5") {
            private fun frame(command: Int, vararg data: Int): IntArray {
                val body = intArrayOf(0xAA, command, data.size) + data
                return intArrayOf(0xFF, 0x00) + body + intArrayOf(body.sum() and 0xFF)
            }
            override fun length(head: IntArray) = 6 + (head.getOrNull(4) ?: 0)
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> = when (frame.getOrNull(3)) {
                0xA2 -> listOf(frame(0xA2, 0x01))
                0x41 -> listOf(frame(0x41))
                0xE1 -> listOf(frame(0xE1, failCode ?: 0x01))
                else -> emptyList()
            }
        }

        /** 16-byte frames: 01, sequence, command + 11 bytes, CRC-8 (reflected 0x8C), A5. */
        class LerkeFuji : Board("lerke_fuji", 115200, "7") {
            private fun frame(seq: Int, vararg payload: Int): IntArray {
                val f = IntArray(16).also { it[0] = 0x01; it[1] = seq; payload.copyInto(it, 2); it[15] = 0xA5 }
                var crc = 0
                for (i in 0 until 14) { crc = crc xor f[i]; repeat(8) { crc = if (crc and 1 != 0) (crc shr 1) xor 0x8C else crc shr 1 } }
                return f.also { it[14] = crc and 0xFF }
            }
            override fun length(head: IntArray) = 16
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> = when (frame.getOrNull(2)) {
                0x03 -> listOf(frame(frame[1], 0x03))
                // The first reply says running (0), later ones give the result.
                0x06 -> listOf(frame(frame[1], 0x06, frame[3], frame[4], 0, if (vended) failCode ?: 1 else 0)).also { vended = true }
                else -> emptyList()
            }
        }

        /**
         * Fuji VSI: the board polls (A2) on its own; the host may send only in reply to a poll.
         * STX, LEN(2), CMD, SESSION, DATA, 16-bit sum over LEN..DATA. CHECK (vend mode 1) and the
         * vend (mode 2) are ACKed (A0); the vend then gets a vend report (E5) with the result at
         * frame byte 30 and the channel at byte 31. [oneWrite] sends the vend's ACK and report in one write.
         */
        class FujiVsi(private val oneWrite: Boolean = false) : Board("fuji_vsi", 9600, "12") {
            private fun frame(command: Int, data: IntArray = IntArray(0)): IntArray {
                val body = intArrayOf((data.size + 4) shr 8, (data.size + 4) and 0xFF, command, 1) + data
                val sum = body.sum() and 0xFFFF
                return intArrayOf(0x02) + body + intArrayOf(sum shr 8, sum and 0xFF)
            }
            override fun unsolicited(failCode: Int?) = frame(0xA2)
            override fun length(head: IntArray) = 3 + ((head.getOrNull(1) ?: 0) shl 8 or (head.getOrNull(2) ?: 0))
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> =
                if (frame.getOrNull(3) != 0xF4) emptyList()
                else if (frame[5] == 1) listOf(frame(0xA0))
                else listOf(frame(0xA0), frame(0xE5, IntArray(27).also { it[25] = failCode ?: 0x01; it[26] = frame[8] }))
                    .let { if (oneWrite) listOf(it[0] + it[1]) else it }
        }

        /**
         * XJ112-A: 18-byte body + CRC-16/Modbus. The controller id is queried first (01) and
         * mixed into the CRC of later host frames; the vend (05) is accepted with motor index 0,
         * then status (03) is polled until the state is no longer 1.
         */
        class Xj112a : Board("xj112a", 9600, "5") {
            private fun frame(vararg body: Int): IntArray {
                val b = body.copyOf(18)
                return modbus(b)
            }
            override fun length(head: IntArray) = 20
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> = when (frame.getOrNull(1)) {
                0x01 -> listOf(frame(frame[0], 0x01, *IntArray(16) { 0x10 + it }))
                0x05 -> listOf(frame(frame[0], 0x05, 0x00)).also { vended = true }
                0x03 -> listOf(frame(frame[0], 0x03, if (vended) 2 else 1, 0, failCode ?: 0))
                else -> emptyList()
            }
        }

        /**
         * HYG, direct mode: FF, direction, count (data size - 1), command, data, CRC-8 (0x07); host
         * frames end in 0A. A vend (01) gets a first-stage reply (EE), which the host ACKs; the
         * ACK brings the final result (55, command 04).
         */
        class Hyghyg : Board("hyghyg", 57600, "3") {
            private var seq = 0
            private var ram = 0
            private fun frame(direction: Int, command: Int, vararg data: Int): IntArray {
                val f = intArrayOf(0xFF, direction, data.size - 1, command) + data
                var d = 0
                f.forEach { v -> d = d xor v; repeat(8) { d = ((d shl 1) xor (if (d and 0x80 != 0) 0x07 else 0)) and 0xFF } }
                return f + intArrayOf(d)
            }
            override fun length(head: IntArray) = if (head.getOrNull(1) == 0xEE) 6 else (head.getOrNull(2) ?: 0) + 7
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> = when {
                frame.getOrNull(1) == 0xAA && frame[3] == 0x07 -> listOf(frame(0x55, 0x01, frame[5], 0))
                frame.getOrNull(1) == 0xAA && frame[3] == 0x01 -> {
                    seq = frame[6]; ram = frame[7]
                    listOf(frame(0xEE, 0x01, 0, 0, seq, ram))
                }
                frame.getOrNull(1) == 0xEE && frame[3] == 0x06 -> listOf(frame(0x55, 0x04, failCode ?: 0x01, seq, ram))
                else -> emptyList()
            }
        }

        /**
         * EasyTouch: the board polls (76 + 15 bytes); frames end in an additive checksum. Until it
         * has seen the startup frame (78 EF EE FE ...) the host answers polls with a restart (76 07 00),
         * which brings the startup frame and a channel-inventory frame (79) for box 11. On a later poll
         * the host sends the vend (76 03, 23 bytes); the board ACKs it (76 00) and reports the result
         * (7C: box, channel, result at payload byte 8, the order digits at payload bytes 19..21).
         */
        class EasyTouch : Board("easy_touch", 19200, "5") {
            private fun frame(vararg body: Int) = body + intArrayOf(body.sum() and 0xFF)
            private fun info(address: Int, size: Int, vararg payload: Int) =
                frame(address, 0xEF, 0xEE, 0xFE, *payload.copyOf(size - 5))
            override fun unsolicited(failCode: Int?) = frame(0x76, 0x01, *IntArray(13))
            override fun length(head: IntArray) = if (head.getOrNull(1) == 0x03) 23 else 3
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> = when {
                frame[0] == 0x76 && frame.getOrNull(1) == 0x07 -> listOf(
                    info(0x78, 25, 0x01, *IntArray(12), 0x01, 0x01),
                    info(0x79, 60, 11, *IntArray(6), *IntArray(48) { 5 }),
                )
                frame[0] == 0x76 && frame.getOrNull(1) == 0x03 -> listOf(
                    frame(0x76, 0x00),
                    info(0x7C, 34, frame[2], frame[4], *IntArray(6), failCode ?: 0, *IntArray(10), frame[9], frame[10], frame[11]),
                )
                else -> emptyList()
            }
        }

        /**
         * Kkit808: address, command, data, CRC-16/Modbus (low byte first). A status poll (03) gets
         * a 13-byte reply (state 0 idle / 1 running / 2 done, motor index, motor result); the key
         * (02) and the open (05) are answered in kind, and an ACK (06) clears a done state. The
         * first poll after the open says running; [BUSY] keeps the board running for good. A run
         * mode given in [runMode] is written at connect (07) and echoed back.
         */
        class Kkit808(driverId: String, private val runMode: Int = 0) : Board(driverId, 9600, "105") {
            private var state = 0
            private var motor = 0
            @Volatile private var mode = 0
            override val settings = JsonObject().apply { if (runMode > 0) addProperty("group2RunMode", runMode) }
            override fun verify(controller: MainBoardController) = assertEquals(runMode, mode)
            private fun frame(vararg body: Int) = modbus(body)
            override fun length(head: IntArray) = when (head.getOrNull(1)) { 0x02, 0x05 -> 5; 0x07 -> 8; else -> 4 }
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> = when (frame.getOrNull(1)) {
                0x02 -> listOf(frame(frame[0], 0x02, frame[2]))
                0x05 -> listOf(frame(frame[0], 0x05, 0)).also { motor = frame[2]; state = 1 }
                0x06 -> listOf(frame(frame[0], 0x06)).also { if (state == 2) state = 0 }
                0x07 -> listOf(frame(frame[0], 0x07, 0x02, frame[3], 0x01, 0)).also { if (frame[0] == 2) mode = frame[3] }
                0x03 -> listOf(frame(frame[0], 0x03, state, motor, failCode?.coerceAtLeast(0) ?: 0, *IntArray(6)))
                    .also { if (state == 1 && failCode != BUSY) state = 2 }
                else -> emptyList()
            }
        }
        const val BUSY = -1

        /**
         * UnionCreator: 80 04 09, command, length (data + checksum), data, additive checksum. The
         * host writes a cycle (0B) every 300 ms and is answered by a 31-byte status (state,
         * channel, temperature at bytes 27..29); a vend (08) is echoed, and the next statuses for
         * its channel walk 02 (picking), 04 (vending), 05 (done) or stop at the failure code.
         */
        class UnionCreator : Board("union_creator", 38400, "5") {
            private var states = listOf<Int>()
            private fun frame(command: Int, declared: Int, vararg data: Int): IntArray {
                val body = intArrayOf(0x80, 0x04, 0x09, command, declared) + data
                return body + intArrayOf(body.sum() and 0xFF)
            }
            override fun length(head: IntArray) = if (head.getOrNull(3) == 0x0B) 12 else (head.getOrNull(4) ?: 1) + 5
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> = when (frame.getOrNull(3)) {
                0x56 -> listOf(frame(0x56, 4, 0x56, 0x31, 0x30))
                0x08 -> listOf(frame(0x08, 2, frame[5])).also { states = listOf(0x02, failCode ?: 0x04, 0x05) }
                0x0B -> {
                    val state = states.firstOrNull() ?: 0x01
                    states = states.drop(1)
                    listOf(frame(0x0B, 26, *IntArray(20), 0x01, 0x08, state, if (state == 0x01) 0 else 5, 4))
                }
                else -> emptyList()
            }
        }

        /**
         * Yunge YH (Modbus RTU, address 1, CRC-16/Modbus): the version read (register 0) verifies
         * the port; the sale writes channel + 34-byte order key from register 0x20 and is accepted
         * by the write echo; 4 s later the host reads the order back from 0x21 with light and motor
         * last. [failCode] set: the board echoes another order.
         */
        class YungeYh : Board("yunge_yh", 9600, "5") {
            private var order = IntArray(34)
            private fun frame(vararg body: Int) = modbus(body)
            override fun length(head: IntArray) = if (head.getOrNull(1) == 16) 9 + (head.getOrNull(6) ?: 0) else 8
            override fun answer(frame: IntArray, failCode: Int?): List<IntArray> = when {
                frame[1] == 16 -> listOf(frame(1, 16, 0, 0x20, 0, frame[5])).also { order = frame.copyOfRange(9, 43) }
                frame[1] == 3 && frame[3] == 0x00 -> listOf(frame(1, 3, 4, 1, 2, 0x0A, 0xFF))
                frame[1] == 3 && frame[3] == 0x21 -> listOf(frame(1, 3, 38, *order.also { if (failCode != null) it[0] = 0 }, 0, 1, 0, 1))
                else -> emptyList()
            }
        }

        /** A board played in hex: [reply] gets each host frame and returns the frames to write back. */
        open class HexBoard(driverId: String, baud: Int, channel: String, private val reply: HexBoard.(String, Int?) -> List<String>, private val size: Int = 0) : Board(driverId, baud, channel) {
            override fun length(head: IntArray) = if (size > 0) size else head.size
            @Volatile var acked = false
            override fun answer(frame: IntArray, failCode: Int?) = reply(frame.joinToString("") { "%02X".format(it) }, failCode)
                .map { h -> IntArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16) } }
        }
        /** [body] followed by its CRC-16/Modbus, low byte first. */
        private fun modbus(body: IntArray) = body + CRC16Util.calcCrc16(ByteArray(body.size) { body[it].toByte() })
        private fun hex(vararg b: Int) = b.joinToString("") { "%02X".format(it and 0xFF) }
        private fun crc(body: String) = body + CRC16Util.getCrc(CRC16Util.calcCrc16(body.chunked(2).map { it.toInt(16).toByte() }.toByteArray())).uppercase()

        /** TXZZ-XY: a 20-byte vend (AA 14 01 ... sum BB) gets status frames: ACK (1), then 2 done or 3 with the posture number. */
        class HuiEXY : HexBoard("huie_xy", 9600, "5", { f, fail ->
            fun frame(status: Int, error: Int) = IntArray(20).also { it[0] = 0xAA; it[1] = 0x14; it[2] = 1; it[3] = status; it[4] = error
                it[18] = it.take(18).sum() and 0xFF; it[19] = 0xBB }.let { hex(*it) }
            if (f.startsWith("AA1401")) listOf(frame(1, 0), if (fail == null) frame(2, 0) else frame(3, fail)) else emptyList()
        })

        /** Aucma legacy: 7E, length, 00, address, command, data, sum, ED. Reset (22) and vend (21) are ACKed (A2/A1); status (11) is polled (91: state at byte 6). */
        class AucmaLegacy : HexBoard("aucma_legacy", 9600, "3", { f, fail ->
            fun reply(address: Int, command: Int, vararg data: Int) = intArrayOf(0x7E, data.size + 7, 0, address, command, *data)
                .let { hex(*it, it.sum(), 0xED) }
            when (f.substring(6, 10)) {
                "0122" -> listOf(reply(1, 0xA2, 0, 0, 1))
                "0221" -> listOf(reply(2, 0xA1, 0, 0, 0)).also { vended = true }
                "0111" -> listOf(reply(1, 0x91, 0, if (vended) fail ?: 4 else 1, *IntArray(8)))
                else -> emptyList()
            }
        }) { override val settings = JsonObject().apply { addProperty("channelCapacity", 100) } }

        /** LB: 20-byte frames (address, command, 16 data bytes, adjusted CRC). Temperature (07) verifies the port; a vend is id query (01), start (05, sent twice for a no-feedback channel), status (03). */
        class Lb : HexBoard("lb", 9600, "5", { f, fail ->
            val address = f.substring(0, 2).toInt(16)
            when (val command = f.substring(2, 4).toInt(16)) {
                7 -> listOf(LbFrameCodec.encode(address, 7, intArrayOf(0, 0xFB))!!)
                1, 5 -> listOf(LbFrameCodec.encode(address, command)!!)
                3 -> listOf(LbFrameCodec.encode(address, 3, intArrayOf(2, 0, fail ?: 0))!!)
                else -> emptyList()
            }
        })

        /** ZJ TCN spring: 6-byte requests (group, info, data, each with its complement); replies are group, status (5D ok), info, drop check, sum. The slot query (78 + slot) comes before the ship. */
        class ZjTcnSd : HexBoard("zj_tcn_sd", 9600, "5", { f, fail ->
            fun reply(status: Int, info: Int, drop: Int) = hex(0, status, info, drop, (status + info + drop) and 0xFF)
            val info = f.substring(4, 6).toInt(16)
            if (f.length != 12) emptyList() else if (info > 0x78) listOf(reply(0x5D, 0, 0x55))
            else listOf(if (fail == null) reply(0x5D, 0, 0xAA) else reply(0x5E, fail, 0x55))
        })

        /**
         * M2301 (old-device mode, main port only): Modbus RTU; the shipment write (10) is ACKed (10 20 01 00 02), then the box status is read (03) until it reads 0.
         * [strictReads] answers only a read that names its start register and count (8 bytes).
         */
        class M2301(strictReads: Boolean = false) : HexBoard("m2301_wz_dcm1p", 9600, "5", { f, fail ->
            fun modbus(vararg b: Int) = hex(*modbus(b))
            when (f.substring(2, 4)) {
                "10" -> if (fail == null) listOf(modbus(2, 0x10, 0x20, 1, 0, 2)) else emptyList()
                "03" -> if (!strictReads || f.length == 16) listOf(modbus(2, 3, 2, 0, 0)) else emptyList()
                else -> emptyList()
            }
        }) { override val settings = JsonObject().apply { addProperty("m2301Address", 2); addProperty("legacyM2301Only", true) } }

        /**
         * SK918/SK808: reset (06), key handshake (02, echoed back as the ACK), then the open (05: address, motor
         * index), whose CRC covers the frame and the key's salt byte; the board holds the program's salt table
         * (placeholder values, all 0). It runs only an open salted so after a handshake: the polled status (03)
         * then says done, else running.
         */
        class Sk808 : HexBoard("sk918_sk808", 38400, "5", { f, _ ->
            val open = hex(1, 5, 4)
            when (f.substring(2, 4)) {
                "01" -> listOf(crc(hex(1, 1, *IntArray(16) { 0x31 })))
                "02" -> listOf(f).also { acked = crc(f.dropLast(4)) == f }
                "05" -> if (acked && f == open + crc(open + hex(0)).takeLast(4)) listOf(crc(hex(1, 5, 0))).also { vended = true } else emptyList()
                "03" -> listOf(crc(hex(1, 3, if (vended) 2 else 1, 0, 0)))
                else -> emptyList()
            }
        })

        /**
         * XJ-Smart: 30-byte DB frames, XOR-masked by the time stamp, carrying the board id made from the device id;
         * vend is id query (01), set time (FE), start (05), status (03: state, error at 2, drop sensor at 9).
         */
        class XjSmart(infrared: Int) : HexBoard("xj_smart", 9600, "5", { f, fail ->
            val id = XjSmartDeviceId.boardIdFor("0011223344")!!
            val frame = XjSmartFrameCodec.decode(f, id)
            val data = when (frame?.command) {
                1 -> IntArray(14)
                5 -> IntArray(14).also { vended = true }
                3 -> intArrayOf(2, 0, fail ?: 0).copyOf(14)
                else -> null
            }
            listOfNotNull(data?.let { XjSmartFrameCodec.encode(frame!!.address, frame.command, it, id, frame.stamp) })
        }, size = 30) { override val settings = JsonObject().apply { addProperty("deviceId", "0011223344"); addProperty("infraredMode", infrared) } }

        /**
         * EasyTouch V2: the board polls (76 EF EE FE ..., 16 bytes, additive sum). A restart (76 07) brings the
         * startup frame (78: memo type at data byte 0, machine type 01 at 13), which the host must ack (78 00);
         * memo type 4 asks for the keyed digest. A vend (76 03) then gets 76 00 and a 7C result (box, channel,
         * result at data byte 8, order at 19..21); a board whose startup was not acked refuses it (76 15).
         * [type] and [boxes] go into the startup frame (data bytes 13 and 16). With [heating], the host is installed
         * with that heating target for the drink cabinet (11): the board is ready once the system frame (76 06) comes,
         * answers it with 76 00, and refuses the vend if the heating target is not at frame byte 16.
         */
        class EasyTouchV2(memo: Int, type: Int = 0x01, boxes: Int = 0, heating: Int? = null) : HexBoard("easy_touch_v2", 19200, "5", reply = { f, fail ->
            fun frame(vararg b: Int) = hex(*b, b.sum())
            fun info(address: Int, size: Int, vararg data: Int) = frame(address, 0xEF, 0xEE, 0xFE, *data.copyOf(size - 5))
            fun byte(i: Int) = f.substring(2 * i, 2 * i + 2).toInt(16)
            when {
                f.startsWith("7607") -> listOf(info(0x78, 25, memo, *IntArray(12), type, 1, 0, boxes, 60))
                f.startsWith("7800") -> emptyList<String>().also { acked = true }
                f.startsWith("7600") || f.startsWith("7602") -> emptyList<String>().also { ready = ready || heating == null }
                f.startsWith("7606") -> listOf(frame(0x76, 0)).also { acked = acked && byte(16) == heating; ready = true }
                f.startsWith("7603") && !acked -> listOf(frame(0x76, 0x15))
                f.startsWith("7603") -> listOf(frame(0x76, 0), info(0x7C, 34, byte(2), byte(4), *IntArray(6), fail ?: 0, *IntArray(10), byte(9), byte(10), byte(11)))
                else -> emptyList()
            }
        }) {
            init { ready = false }
            // The refusal (76 15) ends the vend from the frame parse (COMMAND_REJECTED) or the runtime's callback.
            override val alsoReportedAs = setOf(VendErrorCode.BOARD_REPORTED_FAILURE)
            override fun unsolicited(failCode: Int?) = intArrayOf(0x76, 0xEF, 0xEE, 0xFE, *IntArray(11)).let { it + (it.sum() and 0xFF) }
            override val environment = heating?.let { JsonObject().apply { add("cabinets", JsonArray().apply { add(JsonObject().apply { addProperty("cabinetType", 11); addProperty("heatingTarget", it) }) }) } }
            // A signin of type 20 names its box banks; each is listed once.
            override fun verify(controller: MainBoardController) {
                val banks = controller.environmentSnapshot()!!["banks"].asJsonArray.toList()
                assertEquals(banks.distinct(), banks)
            }
        }

        /**
         * Aucma: host frames EF 55 FE, replies FE 55 EF; then length, command, data, sum from the length on. The
         * port is checked with reset (78) and column set (73); a vend is a control frame (76 05) answered with
         * its result. A board that challenges (A0) answers nothing more until it has the keyed digest back (A0:
         * MD5 over the challenge bytes last to first, then the key; the board holds the program's placeholder key).
         */
        class Aucma(challenge: Boolean) : HexBoard("aucma", 9600, "3", { f, fail ->
            fun reply(command: Int, vararg data: Int) = intArrayOf(0xFE, 0x55, 0xEF, data.size + 2, command, *data).let { hex(*it, it.drop(3).sum()) }
            val digest = MessageDigest.getInstance("MD5").digest(byteArrayOf(4, 3, 2, 1) + "AUTH_KEY_PLACEHOLDER".toByteArray())
            when (f.substring(8, 10)) {
                "78" -> listOf(reply(0x78, 1, 2, 3, 0, 0, 1, 0)) + if (challenge) listOf(reply(0xA0, 1, 2, 3, 4)) else emptyList()
                "A0" -> emptyList<String>().also { acked = f == intArrayOf(0xEF, 0x55, 0xFE, 18, 0xA0, *IntArray(16) { digest[it].toInt() and 0xFF }).let { hex(*it, it.drop(3).sum()) } }
                "73" -> if (!challenge || acked) listOf(reply(0x73, 0, 60, 0, 0, 0)) else emptyList()
                "76" -> if (challenge && !acked) emptyList() else listOf(reply(0x76, fail ?: 0))
                else -> listOf(reply(f.substring(8, 10).toInt(16), 0)).also { ready = ready || f.substring(8, 10) == "7B" }
            }
        }) {
            init { ready = false }
            override fun length(head: IntArray) = (head.getOrNull(3) ?: 0) + 4
            override val settings = JsonObject().apply { addProperty("machineType", "drink"); addProperty("channelCapacity", 100) }
        }

        /**
         * TXZZ-Y: the vend (Y31) goes to the Y-axis port, which asks for the goods (33, same pid); the host then
         * sends the TXZZ motor frame (0D 24 ..., with an order code) on the main port, whose result (60: code at
         * data byte 3, A0 = done) it answers on the Y port (32 done / 37 failed); door closed (38) ends it.
         * The Y port is a second pty pair played here. Each send is reported slowly (as the serial log's disk
         * write may be), so the boards' answers arrive while the host's send still runs.
         */
        class HuiEY : HexBoard("huie_y", 115200, "5", { f, fail ->
            when {
                f.startsWith("0D2409") -> listOf(HuiEFrameCodec.encode(0x80, IntArray(2))!!)
                f.startsWith("0D2428") -> HuiEFrameCodec.decode(f)!!.bytes.let { r ->
                    listOf(HuiEFrameCodec.encode(0x60, r.copyOfRange(5, r.size - 3).also { it[3] = fail ?: 0xA0; it[18] = 1 })!!)
                }
                else -> emptyList()
            }
        }) {
            private val y = File(System.getProperty("java.io.tmpdir"), "sb-y-${System.nanoTime()}")
            private var socat: Process? = null // started with the test, not when the case list is built
            private val slowLog = EasySerial.OnDataSendListener { _, _, _ -> Thread.sleep(200) }
            override val settings by lazy {
                EasySerial.onDataSend(slowLog)
                socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$y-host", "pty,raw,echo=0,link=$y-board").start()
                while (!File("$y-board").exists()) Thread.sleep(20)
                Thread {
                    val out = FileOutputStream("$y-board")
                    FileInputStream("$y-board").use { input ->
                        val buffer = ByteArray(256)
                        while (true) {
                            val n = try { input.read(buffer) } catch (e: Exception) { return@Thread }
                            if (n <= 0) return@Thread
                            val frame = HuiEYFrameCodec.decode(hex(*IntArray(n) { buffer[it].toInt() })) ?: continue
                            val answer = mapOf(0x31 to 0x33, 0x32 to 0x38)[frame.command] ?: continue
                            out.write(HuiEYFrameCodec.encode(frame.pid, answer)!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                        }
                    }
                }.apply { isDaemon = true; start() }
                JsonObject().apply { addProperty("yAxisPort", "$y-host") }
            }
            override fun close() { socat?.destroy(); EasySerial.removeOnDataSend(slowLog) }
        }

        /** M101J in run mode 10 (60-motor cabinet, three-wire, drop detection): the vend (05) must ask for drop detection (data byte 2 = 1); status (03) is polled. */
        class M101j : HexBoard("m101j", 9600, "1", { f, fail ->
            when (f.substring(2, 4)) {
                "05" -> emptyList<String>().also { acked = f.substring(8, 10) == "01"; vended = true }
                "03" -> listOf(crc(hex(0, 3, if (vended) 2 else 1, 0, if (vended) fail ?: 0 else 0, *IntArray(13))))
                else -> emptyList()
            }
        }) {
            override val settings = JsonObject().apply { addProperty("group1RunMode", 10) }
            override fun verify(controller: MainBoardController) = assertTrue("drop detection off in run mode 10", acked)
        }

        /**
         * Aucma JPGK: the board polls (FE 55 EF 11 76 ..., 21 bytes) and the host answers each poll with an idle
         * reply or its queued command; the vend (76 01 ...) is answered with a sale report (7C, result at frame
         * byte 30, 0 = done), which the host ACKs.
         */
        class AucmaJpgk : HexBoard("aucma_jpgk", 9600, "3", { f, fail ->
            if (f.startsWith("EF55FE") && f.substring(8, 10) == "76" && f != "EF55FE0676000000007C") {
                listOf(intArrayOf(0xFE, 0x55, 0xEF, 29, 0x7C, *IntArray(27).also { it[25] = fail ?: 0 }).let { hex(*it, it.drop(3).sum()) })
            } else emptyList()
        }) {
            override fun length(head: IntArray) = (head.getOrNull(3) ?: 0) + 4
            override fun unsolicited(failCode: Int?) = intArrayOf(0xFE, 0x55, 0xEF, 0x11, 0x76, *IntArray(15)).let { it + (it.drop(3).sum() and 0xFF) }
            override val settings = JsonObject().apply { addProperty("channelCapacity", 100) }
        }

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun cases(): List<Array<Any?>> = listOf(
            arrayOf("chuanyi handshake, vend, E1 result", Chuanyi(), null, null),
            arrayOf("chuanyi motor failure", Chuanyi(), 0x02, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("lerke_fuji vend polled to its result", LerkeFuji(), null, null),
            arrayOf("lerke_fuji board failure code", LerkeFuji(), 0x05, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("fuji_vsi board-polled CHECK, vend, vend report", FujiVsi(), null, null),
            arrayOf("fuji_vsi vend report with a failure result", FujiVsi(), 0x02, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("fuji_vsi vend ACK and report in one read", FujiVsi(oneWrite = true), null, null),
            arrayOf("xj112a id handshake, vend accept, status poll", Xj112a(), null, null),
            arrayOf("xj112a motor overcurrent", Xj112a(), 0x01, VendErrorCode.MOTOR_OVERCURRENT),
            arrayOf("hyghyg two-stage ACK to the final result", Hyghyg(), null, null),
            arrayOf("hyghyg final result 0x23", Hyghyg(), 0x23, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("easy_touch restart to startup, poll-driven vend, 7C result", EasyTouch(), null, null),
            arrayOf("easy_touch 7C result 3 via the runtime callback", EasyTouch(), 0x03, VendErrorCode.DROP_NOT_DETECTED),
            arrayOf("kkit808 key handshake, open, poll, ACK to idle", Kkit808("kkit808"), null, null),
            arrayOf("kkit808_plain run mode 3 written at connect, motor result 4", Kkit808("kkit808_plain", runMode = 3), 0x04, VendErrorCode.LIFT_FAILURE),
            arrayOf("kkit808 motor never done: result poll limit gives NO_ACK", Kkit808("kkit808"), BUSY, VendErrorCode.NO_ACK),
            arrayOf("union_creator cycle status, vend ack, 02-04-05", UnionCreator(), null, null),
            arrayOf("union_creator channel state E6 (no goods) via the callback", UnionCreator(), 0xE6, VendErrorCode.DROP_NOT_DETECTED),
            arrayOf("yunge_yh version verify, sale accepted, order polled", YungeYh(), null, null),
            arrayOf("yunge_yh order read back does not match", YungeYh(), 1, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("huie_xy ACK then done", HuiEXY(), null, null),
            arrayOf("huie_xy failure status with posture", HuiEXY(), 0x04, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("aucma_legacy reset check, vend ACK, status poll", AucmaLegacy(), null, null),
            arrayOf("aucma_legacy status 2 rejected", AucmaLegacy(), 2, VendErrorCode.COMMAND_REJECTED),
            arrayOf("aucma_legacy status 1, nothing detected: empty channel", AucmaLegacy(), 1, VendErrorCode.DROP_NOT_DETECTED),
            arrayOf("sk918_sk808 reset, key ACKed, open salted for the key, status done", Sk808(), null, null),
            arrayOf("lb temperature check, id query, start, status", Lb(), null, null),
            arrayOf("lb motor overcurrent", Lb(), 1, VendErrorCode.MOTOR_OVERCURRENT),
            arrayOf("zj_tcn_sd slot query then ship", ZjTcnSd(), null, null),
            arrayOf("zj_tcn_sd ship failure", ZjTcnSd(), 0x21, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("m2301 old-device write ACK, box status", M2301(), null, null),
            arrayOf("m2301 shipment write not ACKed", M2301(), 0, VendErrorCode.NO_ACK),
            arrayOf("m2301 status read carries its start register and count", M2301(strictReads = true), null, null),
            arrayOf("xj_smart status check, id query, time, start, status", XjSmart(0), null, null),
            arrayOf("xj_smart infrared on, no drop seen", XjSmart(1), null, VendErrorCode.DROP_NOT_DETECTED),
            arrayOf("easy_touch_v2 restart, startup ack, poll-driven vend, 7C result", EasyTouchV2(1), null, null),
            arrayOf("easy_touch_v2 keyed startup unanswered (digest placeholder), vend refused", EasyTouchV2(4), null, VendErrorCode.COMMAND_REJECTED),
            arrayOf("easy_touch_v2 environment at connect: the system frame carries the heating target", EasyTouchV2(1, heating = 35), null, null),
            arrayOf("easy_touch_v2 type 20 signin with two box devices lists each bank once", EasyTouchV2(1, type = 0x20, boxes = 2), null, null),
            arrayOf("huie_y Y31, downstream request, TXZZ motor result, door closed", HuiEY(), null, null),
            arrayOf("huie_y TXZZ result not done: Y failure", HuiEY(), 0x05, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("m101j run mode 10 vend asks for drop detection", M101j(), null, null),
            arrayOf("aucma reset and column check, vend control result", Aucma(false), null, null),
            arrayOf("aucma invalid price result", Aucma(false), 242, VendErrorCode.INVALID_PRICE),
            arrayOf("aucma_jpgk board poll carries the vend, 7C sale report", AucmaJpgk(), null, null),
            arrayOf("aucma_jpgk sale report failure", AucmaJpgk(), 1, VendErrorCode.BOARD_REPORTED_FAILURE),
            arrayOf("aucma auth challenge answered with the keyed digest, then the vend", Aucma(true), null, null),
        )
    }
}

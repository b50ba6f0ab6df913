package com.syravio.temon_mainboard.boards

import com.syravio.temon_mainboard.boards.adh814e.protocol.Adh814eFrameCodec
import com.syravio.temon_mainboard.boards.adh814e.protocol.Adh814eProtocol
import com.syravio.temon_mainboard.boards.adh815_wrapped.protocol.Adh815WrappedFrameCodec
import com.syravio.temon_mainboard.core.MainBoardCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The 5AA5 envelopes the wrapped ADH boards rest on. */
class WrappedFrameTest {
    private val status = ("0103" + "02" + "00".repeat(8)).let { it + crc(it) }

    private fun corrupt(frame: String) = frame.dropLast(2) + "%02X".format(frame.takeLast(2).toInt(16) xor 1)

    private fun crc(body: String) = com.syravio.temon_mainboard.codec.CRC16Util.run {
        getCrc(calcCrc16(body.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
    }

    @Test
    fun adh814eEncryptedModeMasksEveryFrameAndAcceptsOnlyWrappedReplies() {
        val protocol = Adh814eProtocol(encrypted = true, seedProvider = { 0x5A })
        val vend = protocol.encode(MainBoardCommand.OpenChannel("1", 0, 0)).single()
        assertEquals("5AA5055A", vend.take(8))
        assertEquals("0105002350", Adh814eFrameCodec.unwrap(vend))
        assertEquals(2, protocol.parseSpring(Adh814eFrameCodec.wrap(status, 0x33))?.protocolStateCode)
        assertNull(protocol.parseSpring(status))
        assertNull(Adh814eFrameCodec.unwrap(corrupt(vend)))
    }

    @Test
    fun adh814eEncryptedOpenResult3RestartsEveryAddress() {
        val protocol = Adh814eProtocol(encrypted = true, seedProvider = { 0x5A })
        val openFailed = "010503".let { it + crc(it) }
        assertEquals(4, protocol.passiveAcks(Adh814eFrameCodec.wrap(openFailed, 0x33)).size)
    }

    @Test
    fun adh815WrappedEnvelopeIsFoundBehindAHeaderAtAnOddOffset() {
        assertEquals(status, Adh815WrappedFrameCodec.unwrap("05AA50" + Adh815WrappedFrameCodec.wrap(status)))
    }

    @Test
    fun adh815WrappedEnvelopeIsFoundBehindNoiseAndRejectedWithABadSum() {
        val wrapped = Adh815WrappedFrameCodec.wrap(status)
        assertEquals(status, Adh815WrappedFrameCodec.unwrap("00FF$wrapped"))
        assertNull(Adh815WrappedFrameCodec.unwrap(corrupt(wrapped)))
    }
}

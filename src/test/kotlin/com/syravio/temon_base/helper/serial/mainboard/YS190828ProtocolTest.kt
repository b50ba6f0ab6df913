package com.syravio.temon_base.helper.serial.mainboard

import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.protocols.ys.YS190828Protocol
import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The COMHelper stack's YS_TCN_190828 board: polled vend plan, status replies with the CRC high byte first. */
class YS190828ProtocolTest {
    private val protocol = YS190828Protocol()

    private fun reply(body: String, highFirst: Boolean = true): String {
        val crc = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body))
        return body + if (highFirst) "%02X%02X".format(crc[1], crc[0]) else "%02X%02X".format(crc[0], crc[1])
    }

    @Test
    fun vendIsPolledAndTheStatusReplyGivesTheBoardCode() {
        assertEquals(SendMode.QUEUED_POLLING, protocol.plan(MainBoardCommand.OpenChannel("5", 0, 0)).sendMode)
        assertEquals(5, protocol.parseSpring(reply("0200070000000000000500"))!!.channelResult)
        // A non-zero byte 6 reports 9 whatever byte 9 holds.
        assertEquals(9, protocol.parseOpenResult(reply("0200070000000100000500")))
    }

    @Test
    fun replyWithTheCrcBytesSwappedIsRejected() {
        assertNull(protocol.parseSpring(reply("0200070000000000000500", highFirst = false)))
        assertFalse(protocol.isValidPassiveFrame(reply("0200070000000000000500", highFirst = false)))
    }
}

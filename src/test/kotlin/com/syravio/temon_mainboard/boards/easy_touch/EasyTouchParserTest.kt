package com.syravio.temon_mainboard.boards.easy_touch

import android.app.Application
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandBuilder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchFrameDecoder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EasyTouchParserTest {
    private fun info(address: String, bytes: Int, payload: String) =
        EasyTouchCommandBuilder.frame(address + "EFEEFE" + payload.padEnd((bytes - 5) * 2, '0'))

    @Test
    fun decoderSplitsStatusFromPollByChecksumAndJoinsAResultAcrossReads() {
        val decoder = EasyTouchFrameDecoder()
        val poll = EasyTouchCommandBuilder.frame("7600" + "00".repeat(13))
        val result = info("7C", 34, "0B05" + "00".repeat(6) + "03")
        assertEquals(listOf("760076", poll), decoder.append("760076$poll" + result.take(20)))
        assertEquals(listOf(result), decoder.append(result.drop(20)))
        assertEquals(3, EasyTouchParser.vendResult(result)!!.result)
    }

    @Test
    fun feedbackFrame73IsAckedOnlyWhenTheStartupFrameAsksForIt() {
        val startup = info("78", 25, "0216")
        assertTrue(EasyTouchParser.startupRequestsAck73(startup))
        val feedback = info("73", 92, "0B")
        assertEquals(emptyList<String>(), EasyTouchParser.infoFrameAcks(feedback, shouldAck73 = false))
        assertEquals(listOf("730073"), EasyTouchParser.infoFrameAcks(feedback, shouldAck73 = true))
    }
}

/*
 * Waits for the set-ID reply by watching the transport's frames on one port and returning the
 * first frame that SendSetIdAckCheck accepts.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.SerialFrame
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartFrameDecoder
import kotlinx.coroutines.flow.first

internal class SendSetIdResponse(
    private val controller: MainBoardController,
    private val port: String,
    private val decoder: XjSmartFrameDecoder,
    private val expectedAddress: Int,
) {
    suspend fun receive(): SerialFrame {
        val filtered = SendSetIdFilterFlow(controller.transport.frames, port)
        val check = SendSetIdAckCheck(decoder, expectedAddress)
        // first stops collecting after the match. Without a match it suspends, since it has no
        // timeout of its own.
        return filtered.first { check.check(it) }
    }
}

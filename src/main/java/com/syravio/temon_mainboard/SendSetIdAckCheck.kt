/*
 * Tests one frame for the set-ID acknowledgement by appending its bytes to the decoder and looking
 * for a command 0x02 response from expectedAddress.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.SerialFrame
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartFrameDecoder

internal class SendSetIdAckCheck(
    private val decoder: XjSmartFrameDecoder,
    private val expectedAddress: Int,
) {
    suspend fun check(frame: SerialFrame): Boolean {
        return try {
            decoder.append(frame.bytes).any { response ->
                response.command == 0x02 && response.address == expectedAddress
            }
        } catch (_: Throwable) {
            false
        }
    }
}

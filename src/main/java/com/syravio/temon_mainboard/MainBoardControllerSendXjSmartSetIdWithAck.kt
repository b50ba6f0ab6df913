/*
 * Sends an XjSmart set-id frame to one port and waits up to 1.5 s for the board's acknowledgement,
 * retrying at most five times. A fresh decoder and a listener are set up before each send, so a
 * fast reply is not missed. Once an acknowledgement arrives, a set-time frame follows on the same
 * port. The function then returns true; if no attempt is acknowledged, it returns false.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.boards.xj_smart.XjSmartCommandBuilder
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartFrameDecoder
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartStamp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun CoroutineScope.sendXjSmartSetIdWithAck(
    controller: MainBoardController,
    encryptBoardId: String,
    stamp: XjSmartStamp,
    port: String,
    expectedAddress: Int,
    frame: String
): Boolean {
    repeat(5) {
        // A new decoder is built for every attempt, tied to the given encrypted board id.
        val decoder = XjSmartFrameDecoder(encryptBoardId)
        // Start listening for the acknowledgement before the frame goes out
        val receipt = async(start = CoroutineStart.UNDISPATCHED) {
            // A timeout makes the result null, so the receipt is false; across five attempts the
            // total waiting is at most about 7.5 s.
            withTimeoutOrNull(1500L) {
                controller.awaitSetIdResponseForTest(port, decoder, expectedAddress)
            } != null
        }
        val sent = try {
            controller.transport.send(port, frame.hexToBytes())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
        if (sent) {
            if (receipt.await()) {
                // The set-time frame is best effort: a null frame is skipped, and send errors are
                // absorbed, so the result stays true either way.
                XjSmartCommandBuilder.setTime(1, stamp, encryptBoardId)
                    ?.let { runCatching { controller.transport.send(port, it.hexToBytes()) } }
                return true
            }
        }
        // If the send failed, the listener may still be waiting, and it is stopped before the next
        // attempt.
        receipt.cancel()
    }
    return false
}

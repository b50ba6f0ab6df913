/*
 * Suspends until a frame from the given port satisfies the predicate, and returns true once one
 * does. Each frame is converted to hex, and any connect ACKs the protocol derives from it are sent
 * back to the same port before the frame is tested. When the protocol buffers connection frames,
 * each frame is tested on its own; otherwise an accumulator created for this call decides the
 * match.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.core.MainBoardProtocol
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

internal suspend fun MainBoardController.awaitFrame(
    protocol: MainBoardProtocol,
    port: String,
    predicate: (String) -> Boolean,
): Boolean {
    // The accumulator is fresh for each wait, so partial frames never carry over between calls.
    val accumulator = MainBoardController.ConnectionFrameAccumulator()
    val buffersConnectionFrames = protocol.buffersConnectionFrames()
    transport.frames
        .filter { it.port == port }
        .first { frame ->
            val value = frame.toHex()
            // A failing ACK lookup sends no ACKs.
            runCatching { protocol.connectAcks(value) }
                .getOrDefault(emptyList())
                .forEach { ack ->
                    try {
                        transport.send(port, ack.hexToBytes())
                    } catch (error: CancellationException) {
                        // Rethrown so that cancelling the waiting coroutine is not swallowed as a
                        // failed ACK send.
                        throw error
                    } catch (error: Throwable) {
                        BoardLog.w("MainBoardController", "Send connect ACK failed: ${error.javaClass.simpleName}")
                    }
                }
            try {
                if (buffersConnectionFrames) {
                    predicate(value)
                } else {
                    accumulator.matches(value, predicate)
                }
            } catch (error: Throwable) {
                // A predicate or accumulator that throws counts as no match, and the wait
                // continues with the next frame.
                BoardLog.w("MainBoardController", "Ignore invalid serial frame: ${error.javaClass.simpleName}")
                false
            }
        }
    // Only a match leads here; if the frame flow ends without one, first throws instead.
    return true
}

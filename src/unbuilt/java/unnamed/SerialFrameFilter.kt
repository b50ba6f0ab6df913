/*
 * Narrows a serial frame stream to a single port and tests each frame's hex form against a
 * predicate, turning decoding errors into a non-match.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun Flow<SerialFrame>.portFrames(port: String): Flow<SerialFrame> = flow {
    collect { frame -> if (frame.port == port) emit(frame) }
}

internal suspend fun SerialFrameAccumulator.acceptFrame(
    frame: SerialFrame,
    protocolBuffersFrames: Boolean,
    predicate: (String) -> Boolean
): Boolean = runCatching {
    val hex = HexCodec.encode(frame)
    // When protocolBuffersFrames is true, the predicate sees only this frame's hex. Otherwise the
    // hex goes through the accumulator's accept.
    if (protocolBuffersFrames) predicate(hex) else accept(hex, predicate)
}.getOrElse { error ->
    if (error is CancellationException) throw error
    // Only non-cancellation errors get here, because cancellation is rethrown above, and the log
    // records just the exception class name.
    MainBoardLog.error("MainBoardController", "Ignore invalid serial frame: ${error.javaClass.simpleName}")
    // Any other error counts as no match.
    false
}

/*
 * Waits on one port for a frame that the protocol accepts as a response for the step's channel,
 * and uses the protocol's persistent-check flag to choose whether frames are buffered.
 */
package unnamed

private suspend fun MainBoardController.awaitProtocolPort(
    port: String,
    effectiveTimeoutMs: Long,
    protocol: CommandProtocol,
    step: VendStep
): Boolean = awaitPortFrame(
    port = port,
    timeoutMs = effectiveTimeoutMs,
    protocolBuffersFrames = protocol.usePersistentCheck,
    predicate = { hex -> protocol.verifyResponse(step.channel, hex) },
)

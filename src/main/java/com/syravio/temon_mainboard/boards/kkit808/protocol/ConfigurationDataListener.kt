/*
 * Advances a multi-frame configuration command by one frame for each matching response. Bytes from
 * the configured port are hex-encoded on the calling thread and then handled on the runtime's
 * worker handler. There, a decoder assembles frames and checks them against the request at
 * frameIndex. A match either finishes the command with SENT after the last frame or resets
 * attempts and schedules the shared retry runnable after 50 ms.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.HexCodec
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class ConfigurationDataListener(
    private val port: String,
    private val completed: AtomicBoolean,
    private val runtime: Kkit808CommandRuntime,
    private val requests: List<Kkit808CommandBuilder.ConfigurationRequest>,
    private val frameIndex: Ref.IntRef,
    private val retryRunnable: Ref.ObjectRef<Runnable?>,
    private val frames: List<String>,
    private val attempts: Ref.IntRef,
    private val listener: Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>,
    private val onComplete: (BoardCommandResult) -> Unit,
    private val cancelCommand: Ref.ObjectRef<(() -> Unit)?>
) : BoardSerialFacade.OnDataReceivedListener {

    /**
     * The decoder is used only inside worker tasks, so partial frames carry over between chunks in
     * the order they were posted.
     */
    private val decoder = Kkit808FrameDecoder()

    override fun onDataReceived(receivedPort: String?, bytes: ByteArray?, length: Int) {
        val targetPort = port
        if (receivedPort != targetPort || bytes == null || length <= 0 || completed.get()) {
            return
        }

        val hexData = try {
            HexCodec.encode(bytes, 0, length)
        } catch (e: Exception) {
            BoardLog.e("Kkit808CommandRuntime", "Kkit808 configuration response encoding failed: ${e.message}", e)
            return
        }
        runtime.workerHandler.post(Runnable {
            // This is checked again on the worker, since completion or shutdown can happen between
            // posting and running.
            if (completed.get() || runtime.shutdown.get()) {
                return@Runnable
            }

            val pendingRequest = requests[frameIndex.element]
            val response = decoder.append(hexData)
                .mapNotNull(Kkit808Parser::configurationResponse)
                .firstOrNull {
                    // Only the first configuration response whose address and content both match
                    // the current request counts. With no match, the task ends and frameIndex is
                    // left unchanged.
                    Kkit808Parser.matchesResponseAddress(it.address, pendingRequest.address) &&
                        pendingRequest.matches(it)
                }
                ?: return@Runnable

            runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
            frameIndex.element++
            if (frameIndex.element >= frames.size) {
                Kkit808CommandRuntime.finishConfiguration(
                    completed,
                    listener,
                    runtime,
                    retryRunnable,
                    onComplete,
                    cancelCommand,
                    BoardCommandResult.SENT
                )
                return@Runnable
            }
            attempts.element = 0
            runtime.workerHandler.postDelayed(
                retryRunnable.element!!,
                50L
            )
        })
    }
}

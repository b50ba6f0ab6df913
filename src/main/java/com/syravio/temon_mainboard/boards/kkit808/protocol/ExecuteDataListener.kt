/*
 * Runs one execute command for a single channel as a phase machine driven by frames read from the
 * board's serial port. Bytes are hex-encoded on the caller's thread and processed on the runtime's
 * worker handler, where a decoder assembles frames. phase.element selects how each frame is
 * handled: preflight poll, clearing a leftover completion, key exchange, open acceptance, result
 * polling, result acknowledgement and the final idle check. Each accepted frame cancels the
 * scheduled retry runnable and updates phase and the matching attempt counter. It then either runs
 * that runnable at once or schedules it after 50 or 300 ms. All of this state is shared through
 * Ref holders with the code that built the listener.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.HexCodec
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class ExecuteDataListener(
    private val port: String,
    private val completed: AtomicBoolean,
    private val runtime: Kkit808CommandRuntime,
    private val phase: Ref.IntRef,
    private val target: Kkit808CommandBuilder.ChannelTarget,
    private val retryRunnable: Ref.ObjectRef<Runnable?>,
    private val keyAttempts: Ref.IntRef,
    private val openAttempts: Ref.IntRef,
    private val preflightAckAttempts: Ref.IntRef,
    private val ackAttempts: Ref.IntRef,
    private val ackFrame: String,
    private val finalIdleAttempts: Ref.IntRef,
    private val listener: Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>,
    private val timeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val cancelCommand: Ref.ObjectRef<(() -> Unit)?>
) : BoardSerialFacade.OnDataReceivedListener {

    /**
     * There is one decoder per listener, and it is touched only inside worker tasks, so fragments
     * of a frame split across reads are joined in posting order.
     */
    private val decoder = Kkit808FrameDecoder()

    override fun onDataReceived(receivedPort: String?, bytes: ByteArray?, length: Int) {
        val targetPort = port
        // Data from other ports, empty reads and anything arriving after completion are dropped
        // before any work is queued.
        if (receivedPort != targetPort || bytes == null || length <= 0 || completed.get()) {
            return
        }

        // The posted task holds only this hex string, not the caller's byte array. If encoding
        // fails, the error is logged and the chunk is dropped.
        val hexData = try {
            HexCodec.encode(bytes, 0, length)
        } catch (e: Exception) {
            BoardLog.e("Kkit808CommandRuntime", "Kkit808 response encoding failed: ${e.message}", e)
            return
        }
        runtime.workerHandler.post(Runnable {
            // This is checked again on the worker, because completion or shutdown may occur after
            // the task was posted.
            if (completed.get() || runtime.shutdown.get()) {
                return@Runnable
            }

            // Each decoded frame is handled against the phase as it stands at that frame, so one
            // chunk can carry the command through several phases.
            decoder.append(hexData).forEach { frame ->
                when (phase.element) {
                    // Preflight poll: state 0 = idle, 1 = busy, 2 = unacknowledged completion
                    0 -> {
                        val idle = Kkit808Parser.pollFrame(frame)
                        // The return skips only this frame; later frames in the same chunk are
                        // still examined.
                        if (idle == null || !Kkit808Parser.matchesResponseAddress(idle.address, target.address)) {
                            return@forEach
                        }
                        // The pending retry is cancelled before phase changes so it cannot fire
                        // with a stale step.
                        runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
                        when (idle.state) {
                            0 -> {
                                // The encrypted variant goes to the key phase 2; the plain variant
                                // skips straight to the open phase 3. Each resets the attempt
                                // counter of the phase it enters.
                                phase.element = when (runtime.protocol.variant) {
                                    Kkit808Variant.ENCRYPTED -> {
                                        keyAttempts.element = 0
                                        2
                                    }
                                    Kkit808Variant.PLAIN -> {
                                        openAttempts.element = 0
                                        3
                                    }
                                }
                                // run() executes synchronously on the worker thread, with the new
                                // phase already set.
                                retryRunnable.element!!.run()
                            }

                            2 -> {
                                // A completion still awaiting acknowledgement must be cleared
                                // first. Example: poll state 2 leads to phase 1, then an ack
                                // returns to phase 0, and a later poll of state 0 leads to phase 2
                                // or 3.
                                phase.element = 1
                                preflightAckAttempts.element = 0
                                retryRunnable.element!!.run()
                            }

                            // 1 = busy, or a state not named here: poll again in 300 ms.
                            else -> {
                                Kkit808CommandRuntime.scheduleRetry(
                                    runtime,
                                    retryRunnable,
                                    300L
                                )
                            }
                        }
                    }

                    // Acknowledge a completion left over from an earlier command
                    1 -> {
                        // Only an acknowledgement from the target address moves the command out of
                        // phase 1.
                        if (!runtime.isAckResponse(frame, target.address)) {
                            return@forEach
                        }
                        runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
                        // Returning to phase 0 makes the board's state be polled again after 300
                        // ms instead of assuming it is now idle.
                        phase.element = 0
                        Kkit808CommandRuntime.scheduleRetry(
                            runtime,
                            retryRunnable,
                            300L
                        )
                    }

                    // Wait for the key response (encrypted variant)
                    2 -> {
                        // Only the address of the key response is checked here; none of its fields
                        // are read in this listener.
                        val key = Kkit808Parser.keyResponse(frame)
                        if (key == null || !Kkit808Parser.matchesResponseAddress(key.address, target.address)) {
                            return@forEach
                        }
                        runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
                        phase.element = 3
                        openAttempts.element = 0
                        retryRunnable.element!!.run()
                    }

                    // Wait for the open command to be accepted
                    3 -> {
                        if (!Kkit808Parser.isAcceptedOpenResponse(frame, target.address)) {
                            return@forEach
                        }
                        runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
                        // The session state is marked before phase 4, and the first result poll
                        // follows 50 ms later.
                        runtime.protocol.sessionState.markResultPhase()
                        phase.element = 4
                        Kkit808CommandRuntime.scheduleRetry(
                            runtime,
                            retryRunnable,
                            50L
                        )
                    }

                    // Poll for the result of this channel
                    4 -> {
                        val result = Kkit808Parser.pollFrame(frame)
                        if (result == null || !Kkit808Parser.matchesResponseAddress(result.address, target.address)) {
                            return@forEach
                        }
                        runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
                        when {
                            // State 2 counts as this channel's completion only when motorIndex
                            // also matches the target.
                            result.state == 2 &&
                                result.motorIndex == target.motorIndex -> {
                                // The address is overwritten with target.address because
                                // matchesResponseAddress decides the match, not equality, so the
                                // stored result carries the requested address.
                                runtime.protocol.sessionState.recordCompletedResult(
                                    result.copy(address = target.address)
                                )
                                phase.element = 5
                                ackAttempts.element = 0
                                retryRunnable.element!!.run()
                            }

                            // A completion for a different motor is acknowledged with ackFrame,
                            // and polling continues after 300 ms. When sendIfActive returns false,
                            // nothing is rescheduled for this frame.
                            result.state == 2 -> {
                                if (
                                    !Kkit808CommandRuntime.sendIfActive(
                                        runtime,
                                        completed,
                                        port,
                                        ackFrame
                                    )
                                ) {
                                    return@forEach
                                }
                                Kkit808CommandRuntime.scheduleRetry(
                                    runtime,
                                    retryRunnable,
                                    300L
                                )
                            }

                            else -> {
                                // A busy state, or any state other than 2, is polled again after
                                // 300 ms.
                                Kkit808CommandRuntime.scheduleRetry(
                                    runtime,
                                    retryRunnable,
                                    300L
                                )
                            }
                        }
                    }

                    // Wait for the acknowledgement of the completed result
                    5 -> {
                        if (!runtime.isAckResponse(frame, target.address)) {
                            return@forEach
                        }
                        runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
                        // The result is marked ready only after the board acknowledges it. The
                        // idle check then starts 50 ms later with a fresh finalIdleAttempts count.
                        runtime.protocol.sessionState.markCompletedResultReady()
                        phase.element = 6
                        finalIdleAttempts.element = 0
                        Kkit808CommandRuntime.scheduleRetry(
                            runtime,
                            retryRunnable,
                            50L
                        )
                    }

                    // Wait for the board to return to idle
                    6 -> {
                        val idle = Kkit808Parser.pollFrame(frame)
                        if (idle == null || !Kkit808Parser.matchesResponseAddress(idle.address, target.address)) {
                            return@forEach
                        }
                        runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
                        when (idle.state) {
                            0 -> {
                                // Only an idle state in phase 6 ends the command here, with flag
                                // set to true.
                                Kkit808CommandRuntime.finishExecute(
                                    completed,
                                    listener,
                                    runtime,
                                    retryRunnable,
                                    timeoutRunnable,
                                    target,
                                    cancelCommand,
                                    flag = true
                                )
                            }

                            2 -> {
                                // Here the return value of sendIfActive is ignored, so the 300 ms
                                // retry is scheduled either way.
                                Kkit808CommandRuntime.sendIfActive(runtime, completed, port, ackFrame)
                                Kkit808CommandRuntime.scheduleRetry(
                                    runtime,
                                    retryRunnable,
                                    300L
                                )
                            }

                            else -> {
                                // Any other state in phase 6 keeps polling every 300 ms until an
                                // idle or completion state arrives.
                                Kkit808CommandRuntime.scheduleRetry(
                                    runtime,
                                    retryRunnable,
                                    300L
                                )
                            }
                        }
                    }
                }
            }
        })
    }
}

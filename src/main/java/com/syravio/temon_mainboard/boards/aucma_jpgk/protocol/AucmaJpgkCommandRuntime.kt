/*
 * Runs Aucma JPGK command plans over a serial port one command at a time. Each frame is sent and
 * must get a matching reply before the next one goes out. execute claims a single active Command
 * under a lock, registers a serial listener and sends the first frame. Received bytes are turned
 * into hex and posted to a dedicated handler thread, where receive parses frames, checks the
 * directive and either advances or completes. Every ending goes through finish, which frees the
 * active slot, unregisters the listener and completes the deferred that awaitCompletion waits on.
 */
package com.syravio.temon_mainboard.boards.aucma_jpgk.protocol

import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.boards.aucma.protocol.AucmaFrames
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.quitCompat
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.sendHex
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean

class AucmaJpgkCommandRuntime(
    private val protocol: AucmaJpgkProtocol,
) : BoardCommandExecutor {
    /**
     * Per-command state: index points at the frame in plan.frames awaiting a reply,
     * expectedDirective stays -1 until the first send, and currentFrame is kept so its poll-queue
     * entry can be removed later.
     */
    internal class Command(
        val port: String,
        val plan: CommandPlan,
        val done: CompletableDeferred<BoardCommandResult>,
    ) {
        var index = 0
        var expectedDirective = -1
        var currentFrame: String = ""
        /**
         * Accumulates uppercase hex text across serial chunks, so a reply split over several reads
         * is still parsed whole.
         */
        val receiveBuffer = StringBuilder()
        var directFallback = Runnable { }
        var timeout = Runnable { }
        var listener: BoardSerialFacade.OnDataReceivedListener? = null

        // Splits complete, valid reply frames off the hex receive buffer.
        fun takeFrames(): List<String> {
            val frames = mutableListOf<String>()
            while (receiveBuffer.isNotEmpty()) {
                val markerIndex = receiveBuffer.indexOf("FE55EF")
                if (markerIndex < 0) {
                    // Keep only a tail that may hold the start of the next header.
                    if (receiveBuffer.length > 4) {
                        // With 10 buffered chars this deletes the first 6 and keeps the last 4,
                        // which is two bytes of a possibly partial marker.
                        receiveBuffer.delete(0, receiveBuffer.length - 6 + 2)
                    }
                    break
                }
                if (markerIndex > 0) {
                    receiveBuffer.delete(0, markerIndex)
                }
                if (receiveBuffer.length < 8) {
                    break
                }
                // The length byte sits right after the three-byte marker, at hex positions 6 and
                // 7.
                val payloadLength = receiveBuffer.substring(6, 8).toIntOrNull(16)
                if (payloadLength == null || payloadLength < 2) {
                    // A missing or too-small length drops just one byte and rescans, so a false
                    // marker cannot swallow real data.
                    receiveBuffer.delete(0, 2)
                    continue
                }
                // Four bytes beyond the payload are counted; for example, a length byte of 05
                // gives (5 + 4) * 2 = 18 hex chars, or 9 bytes.
                val totalHexLength = (payloadLength + 4) * 2
                if (receiveBuffer.length < totalHexLength) {
                    break
                }
                val frame = receiveBuffer.substring(0, totalHexLength)
                if (AucmaFrames.isValidReply(frame)) {
                    frames.add(frame)
                    receiveBuffer.delete(0, totalHexLength)
                } else {
                    // On a failed reply check only one byte is skipped, since a real marker may
                    // start inside the rejected span.
                    receiveBuffer.delete(0, 2)
                }
            }
            return frames
        }
    }

    /**
     * The worker thread is created and started on first use. Lazy is kept as a property so
     * shutdown and finish can test isInitialized without starting it.
     */
    private val thread = lazy {
        CoroutineHandlerThread("aucma-jpgk-command-runtime").apply { start() }
    }
    /**
     * Parsing, timeouts and follow-up sends all run on this handler, which serialises them against
     * each other.
     */
    private val handler by lazy { CoroutineHandler(thread.value.looper) }
    private val closed = AtomicBoolean(false)
    private val lock = Any()
    private var active: Command? = null

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role ->
            if (role == PortRole.MAIN) {
                port
            } else {
                null
            }
        }, plan)

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        if (closed.get()) return BoardCommandResult.START_FAILED
        val reason = unsupportedReason(plan)
        if (reason != null) return BoardCommandResult.UNSUPPORTED
        val targetPort = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() }
            ?: return BoardCommandResult.START_FAILED
        val command = Command(targetPort, plan, CompletableDeferred())
        synchronized(lock) {
            if (closed.get()) return BoardCommandResult.START_FAILED
            // Only one command may be in flight; a second caller gets COMMAND_RUNNING rather than
            // queueing.
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = command
        }
        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(port: String?, bytes: ByteArray?, len: Int) {
                // Chunks from other ports, and any that arrive after this command has ended, are
                // dropped here.
                if (port != targetPort || bytes == null || len <= 0 || !isActive(command)) return
                val padded = bytes.copyOf(len.coerceIn(0, bytes.size))
                val hex = padded.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
                // Parsing is moved off the serial callback onto the handler so it cannot race the
                // timeout runnable.
                handler.post { receive(command, hex) }
            }
        }
        command.listener = listener
        BoardSerialFacade.onDataReceived(listener)
        // The first frame is sent on the caller's thread; later frames are sent from receive on
        // the handler thread.
        sendCurrent(command)
        if (isActive(command)) {
            armTimeout(command)
        }
        // SENT here only means the command started; the final result comes from awaitCompletion.
        return BoardCommandResult.SENT
    }

    override suspend fun awaitCompletion(): BoardCommandResult {
        // With no command in flight this returns SENT immediately instead of suspending.
        val current = synchronized(lock) { active } ?: return BoardCommandResult.SENT
        return current.done.await()
    }

    override fun cancelActive() {
        val current = synchronized(lock) { active } ?: return
        finish(current, BoardCommandResult.START_FAILED)
    }

    override fun unsupportedReason(plan: CommandPlan): String? = when {
        // Checks run in order, so the first failing condition determines the returned reason.
        !plan.isSupported || plan.timeoutMs <= 0L -> "invalid plan"
        plan.sendMode != SendMode.QUEUED_POLLING -> "Aucma JPGK requires acknowledged serial commands"
        plan.responseMode != ResponseMode.POLL_UNTIL_COMPLETE -> "invalid Aucma JPGK response mode"
        !plan.frames.all { it.portRole == PortRole.MAIN && it.hex.isNotBlank() && AucmaFrames.hasValidChecksum(it.hex) } -> "invalid Aucma JPGK frame"
        else -> null
    }

    override fun shutdown() {
        // compareAndSet makes shutdown run once, even if it is called repeatedly.
        if (!closed.compareAndSet(false, true)) return
        cancelActive()
        // Skipped when the thread was never started, because touching handler would create it.
        if (thread.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
            thread.value.quitCompat()
        }
    }

    private fun sendCurrent(command: Command) {
        if (!isActive(command)) return
        val frame = command.plan.frames[command.index]
        // A frame whose directive cannot be read ends the command with INVALID_ARGUMENT before
        // anything is written.
        val directive = AucmaFrames.command(frame.hex) ?: return finish(
            command, BoardCommandResult.INVALID_ARGUMENT,
        )
        command.expectedDirective = directive
        command.currentFrame = frame.hex
        // Directive 118 is handed to the protocol's poll queue instead of being written directly.
        if (directive == 118) {
            protocol.enqueuePollCommand(frame.hex)
        } else if (!sendHex(command.port, frame.hex)) {
            finish(command, BoardCommandResult.START_FAILED)
        }
    }

    private fun armTimeout(command: Command) {
        // The timeout is per frame, because receive re-arms it after each send. For example, a
        // non-vend plan with timeoutMs 12000 waits 5000 ms, while one with 3000 waits 3000 ms.
        val timeout = if (command.plan.runtimeData == "aucma_vend") {
            command.plan.timeoutMs
        } else {
            minOf(command.plan.timeoutMs, RESPONSE_TIMEOUT_MS)
        }
        command.timeout = Runnable {
            finish(command, BoardCommandResult.START_FAILED)
        }
        handler.postDelayed(command.timeout, timeout)
    }

    private fun receive(command: Command, hex: String) {
        if (!isActive(command)) return
        command.receiveBuffer.append(hex)
        val replies = command.takeFrames()
        for (reply in replies) {
            if (!isActive(command)) return
            val data = AucmaFrames.bytes(reply) ?: continue
            val vendVariant = command.plan.runtimeData == "aucma_vend"
            // Poll requests from the board finish only a vend plan, and only when byte 5 is 0x01;
            // any other poll request is ignored.
            if (AucmaJpgkProtocol.isPollRequest(data)) {
                if (!vendVariant || data.getOrNull(5) != 0x01) continue
                handler.removeCallbacks(command.directFallback)
                protocol.removePollCommand(command.currentFrame)
                handler.removeCallbacks(command.timeout)
                finish(command, BoardCommandResult.SENT)
                return
            }
            // Byte 4 of the reply carries the directive compared against the sent frame's
            // directive.
            val directive = data.getOrNull(4) ?: continue
            // The vend variant also accepts a directive 124 reply.
            if (
                directive != command.expectedDirective &&
                !(vendVariant && directive == 124)
            ) continue
            handler.removeCallbacks(command.directFallback)
            protocol.removePollCommand(command.currentFrame)
            handler.removeCallbacks(command.timeout)
            // A vend plan completes on its first matching reply without advancing through any
            // remaining frames.
            if (vendVariant) {
                finish(command, BoardCommandResult.SENT)
                return
            }
            if (command.expectedDirective == 118) {
                // A directive 118 reply counts as accepted only when byte 5 is 0x00 or 0x01; any
                // other status fails the command.
                if (data.getOrNull(5) !in CONTROL_ACCEPTED) {
                    finish(command, BoardCommandResult.START_FAILED)
                    return
                }
            }
            command.index += 1
            if (command.index >= command.plan.frames.size) {
                finish(command, BoardCommandResult.SENT)
                // After finish the command is inactive, so the next loop pass returns at the
                // isActive check.
                continue
            }
            sendCurrent(command)
            if (isActive(command)) {
                armTimeout(command)
            }
        }
    }

    private fun finish(command: Command, result: BoardCommandResult) {
        // Whichever caller swaps active out first wins; later calls for the same command return
        // here, so cleanup and completion happen once.
        synchronized(lock) {
            if (active !== command) return
            active = null
        }
        protocol.removePollCommand(command.currentFrame)
        command.listener?.let(BoardSerialFacade::removeOnDataReceived)
        // Guarded like shutdown so cleanup never starts the worker thread.
        if (thread.isInitialized()) {
            handler.removeCallbacks(command.directFallback)
            handler.removeCallbacks(command.timeout)
        }
        command.done.complete(result)
        if (result != BoardCommandResult.SENT) {
            BoardLog.w(TAG, "Aucma JPGK command ended: $result")
        }
    }

    private fun isActive(command: Command): Boolean =
        !closed.get() && synchronized(lock) { active === command }

    private companion object {
        const val TAG = "AucmaJpgkCommandRuntime"
        const val POLL_FALLBACK_DELAY_MS = 2_000L
        const val RESPONSE_TIMEOUT_MS = 5_000L
        val CONTROL_ACCEPTED = setOf(0x00, 0x01)
    }
}

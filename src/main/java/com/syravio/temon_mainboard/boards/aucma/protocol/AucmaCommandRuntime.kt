/*
 * Runs one acknowledged command plan at a time over the main serial port, sending its frames in
 * order and waiting for a matching reply to each. execute validates the plan, claims the single
 * active slot under the lock, registers a listener that turns incoming bytes into hex and posts
 * them to a private handler thread, then sends the first frame and arms a timeout. Replies collect
 * in the command's buffer, where takeFrames cuts out whole frames and receive checks each one,
 * then either sends the next frame or ends the run. finish is the only exit: it frees the slot,
 * unregisters the listener, cancels the timeout and completes the deferred that awaitCompletion
 * waits on.
 */
package com.syravio.temon_mainboard.boards.aucma.protocol

import com.syravio.temon_mainboard.BoardLog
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

internal class AucmaCommandRuntime : BoardCommandExecutor {
    /**
     * Per-run state; index, expectedDirective, timeout and receiveBuffer are changed by the frame
     * being sent and the replies being parsed.
     */
    class Command(
        val port: String,
        val plan: CommandPlan,
        val done: CompletableDeferred<BoardCommandResult>
    ) {
        var index = 0
        var listener: BoardSerialFacade.OnDataReceivedListener? = null
        /**
         * Set from AucmaFrames.command before each send and compared with the fifth element of
         * every reply.
         */
        var expectedDirective = -1
        /**
         * Starts as a no-op so finish can call removeCallbacks on it even if no timeout was ever
         * armed.
         */
        var timeout: Runnable = Runnable { }
        val receiveBuffer = StringBuilder()

        // Pulls complete, valid reply frames (starting with "FE55EF") out of the hex receive buffer.
        fun takeFrames(): List<String> {
            val frames = ArrayList<String>()
            while (receiveBuffer.isNotEmpty()) {
                // The buffer holds hex text, so each byte takes two characters and all offsets
                // below count characters.
                val start = receiveBuffer.indexOf("FE55EF")
                if (start < 0) {
                    // With no header present, only the last four characters are kept and
                    // everything before them is dropped.
                    if (receiveBuffer.length > 4) receiveBuffer.delete(0, receiveBuffer.length - 4)
                    break
                }
                if (start > 0) receiveBuffer.delete(0, start)
                if (receiveBuffer.length < 8) break
                // Characters 6 to 8 hold the byte after the three-byte header, read as the payload
                // length.
                val payloadLength = receiveBuffer.substring(6, 8).toIntOrNull(16)
                if (payloadLength == null || payloadLength < 2) {
                    receiveBuffer.delete(0, 2)
                    continue
                }
                // The frame is the header, the length byte and the payload; a length of 0x05 gives
                // (5 + 4) * 2 = 18 characters.
                val packetLength = (payloadLength + 4) * 2
                if (receiveBuffer.length < packetLength) break
                val candidate = receiveBuffer.substring(0, packetLength)
                if (AucmaFrames.isValidReply(candidate)) {
                    frames.add(candidate)
                    receiveBuffer.delete(0, packetLength)
                } else {
                    // A bad checksum or frame drops one byte so the scan can look for the next
                    // header.
                    receiveBuffer.delete(0, 2)
                }
            }
            return frames
        }
    }

    private val closed = AtomicBoolean(false)
    private var active: Command? = null
    /**
     * Kept as a Lazy so shutdown and finish can check isInitialized without creating the thread.
     */
    private val thread = lazy { CoroutineHandlerThread("aucma-command-runtime").apply { start() } }
    private val handler by lazy { CoroutineHandler(thread.value.looper) }
    private val lock = Any()

    /**
     * Returns null when the plan can run; every frame must target MAIN and carry a valid checksum.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported || plan.timeoutMs <= 0) return "invalid plan"
        if (plan.sendMode != SendMode.QUEUED_POLLING) return "Aucma requires acknowledged serial commands"
        if (plan.responseMode != ResponseMode.POLL_UNTIL_COMPLETE) return "invalid Aucma response mode"
        return if (plan.frames.all {
                it.portRole == PortRole.MAIN && it.hex.isNotBlank() && AucmaFrames.hasValidChecksum(it.hex)
            }
        ) null else "invalid Aucma frame"
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role -> if (role == PortRole.MAIN) port else null }, plan)

    /**
     * SENT here means only that the first frame was written; the final result comes from
     * awaitCompletion.
     */
    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (closed.get()) return BoardCommandResult.START_FAILED
        unsupportedReason(plan)?.let { return BoardCommandResult.UNSUPPORTED }
        val port = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() }
            ?: return BoardCommandResult.START_FAILED
        val command = Command(port, plan, CompletableDeferred())
        // closed is checked again inside the lock, so a shutdown running at the same moment cannot
        // leave a new command registered.
        synchronized(lock) {
            if (closed.get()) return BoardCommandResult.START_FAILED
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = command
        }
        command.listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(serialId: String?, data: ByteArray?, size: Int) {
                // Replies are posted to the handler thread, so receive and the timeout runnable
                // never run at the same time.
                if (serialId == port && data != null && size > 0 && isActive(command)) {
                    val safeSize = size.coerceIn(0, data.size)
                    val copy = data.copyOf(safeSize)
                    val hex = copy.joinToString("") { String.format("%02X", it.toInt() and 0xff) }
                    handler.post { receive(command, hex) }
                }
            }
        }
        BoardSerialFacade.onDataReceived(command.listener!!)
        // A failed send finishes the command at once, which is why the timeout is armed only if
        // the command is still active.
        sendCurrent(command)
        if (isActive(command)) armTimeout(command)
        return BoardCommandResult.SENT
    }

    /**
     * With nothing active this returns SENT immediately instead of suspending.
     */
    override suspend fun awaitCompletion(): BoardCommandResult =
        synchronized(lock) { active?.done }?.await() ?: BoardCommandResult.SENT

    override fun cancelActive() {
        // A cancelled run is reported as START_FAILED.
        synchronized(lock) { active }?.let { finish(it, BoardCommandResult.START_FAILED) }
    }

    override fun shutdown() {
        // compareAndSet makes the shutdown steps run at most once.
        if (!closed.compareAndSet(false, true)) return
        cancelActive()
        if (thread.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
            thread.value.quitCompat()
        }
    }

    private fun sendCurrent(command: Command) {
        if (!isActive(command)) return
        val frame = command.plan.frames[command.index]
        // A successful write returns early and leaves the command active; an unreadable directive
        // ends it with INVALID_ARGUMENT.
        val result = AucmaFrames.command(frame.hex)?.let { directive ->
            command.expectedDirective = directive
            if (sendHex(command.port, frame.hex)) return
            BoardCommandResult.START_FAILED
        } ?: BoardCommandResult.INVALID_ARGUMENT
        finish(command, result)
    }

    private fun receive(command: Command, fragment: String) {
        if (!isActive(command)) return
        command.receiveBuffer.append(fragment)
        command.takeFrames().forEach { frame ->
            if (!isActive(command)) return
            val bytes = AucmaFrames.bytes(frame) ?: return@forEach
            // Replies for some other directive are skipped and the timeout keeps running.
            if (bytes.getOrNull(4) != command.expectedDirective) return@forEach
            handler.removeCallbacks(command.timeout)
            val result = when {
                // A vend plan ends with SENT on its first matching reply, whatever frames remain.
                command.plan.runtimeData == "aucma_vend" -> BoardCommandResult.SENT
                // For directive 0x76, a sixth byte other than 0x00 or 0x01 means the board refused
                // the command.
                command.expectedDirective == 0x76 && bytes.getOrNull(5) !in CONTROL_ACCEPTED -> BoardCommandResult.START_FAILED
                else -> {
                    // The next frame is sent with a fresh timeout; after the last frame the run
                    // ends with SENT.
                    command.index += 1
                    if (command.index >= command.plan.frames.size) {
                        finish(command, BoardCommandResult.SENT)
                        return@forEach
                    }
                    sendCurrent(command)
                    if (isActive(command)) armTimeout(command)
                    return@forEach
                }
            }
            finish(command, result)
            return
        }
    }

    private fun armTimeout(command: Command) {
        // Each frame waits at most 2000 ms: a 5000 ms plan gives 2000, an 800 ms plan gives 800.
        val timeoutMs = minOf(command.plan.timeoutMs, RESPONSE_TIMEOUT_MS)
        command.timeout = Runnable { finish(command, BoardCommandResult.START_FAILED) }
        handler.postDelayed(command.timeout, timeoutMs)
    }

    private fun finish(command: Command, result: BoardCommandResult) {
        // Only the first finish for a command gets past this check; a timeout, cancel or late
        // reply after that does nothing.
        val removed = synchronized(lock) {
            if (active != command) return@synchronized false
            active = null
            true
        }
        if (!removed) return
        command.listener?.let { BoardSerialFacade.removeOnDataReceived(it) }
        if (thread.isInitialized()) handler.removeCallbacks(command.timeout)
        command.done.complete(result)
        if (result != BoardCommandResult.SENT) BoardLog.w(TAG, "Aucma command ended: $result")
    }

    private fun isActive(command: Command): Boolean =
        !closed.get() && synchronized(lock) { active === command }

    private companion object {
        const val TAG = "AucmaCommandRuntime"
        const val RESPONSE_TIMEOUT_MS = 2_000L
        val CONTROL_ACCEPTED = setOf(0x00, 0x01)
    }
}

/*
 * Sends a single 7E frame on the main serial port and waits for a matching ACK, with at most one
 * command in flight at a time. execute validates the plan, claims the active slot under the lock,
 * and attaches a serial listener that hex-encodes incoming bytes and posts them to a dedicated
 * handler thread. It then sends the frame and schedules a timeout. receive reassembles frames and
 * succeeds on a matching command and address. A timeout fails the command and blocks the same
 * port, command and address for ACK_TIMEOUT_MS. finish is the one place that clears the slot,
 * removes the listener, cancels the timeout and completes the deferred that awaitCompletion
 * returns.
 */
package com.syravio.temon_mainboard.boards.aucma_legacy.protocol

import android.os.SystemClock
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.sendHex
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean

class AucmaLegacyCommandRuntime : BoardCommandExecutor {

    /**
     * Key for the timeout block list; as a data class it compares by value, so any later command
     * with the same port, command and address matches.
     */
    data class AckSignature(
        val port: String,
        val command: Int,
        val address: Int
    )

    /**
     * Held as a Lazy so finish and shutdown can call isInitialized without starting the thread.
     */
    private val thread: Lazy<CoroutineHandlerThread> = lazy {
        CoroutineHandlerThread("aucma-legacy-command-runtime").also { it.start() }
    }

    private val handler: CoroutineHandler by lazy { CoroutineHandler(thread.value.looper) }
    private val closed = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Guarded by lock and reset only by finish; identity checks against it turn late callbacks for
     * an older command into no-ops.
     */
    private var active: ActiveCommand? = null
    /**
     * Not cleared after completion, so repeated awaitCompletion calls keep returning the last
     * command's result.
     */
    private var latestCompletion: CompletableDeferred<BoardCommandResult>? = null

    // Signatures whose ACK timed out, mapped to the time until which they are rejected.
    private val timedOutSignatures = LinkedHashMap<AckSignature, Long>()

    class ActiveCommand(
        val port: String,
        val plan: CommandPlan,
        val expected: LegacyAucmaExpectedReply,
        val done: CompletableDeferred<BoardCommandResult>
    ) {
        var listener: BoardSerialFacade.OnDataReceivedListener? = null
        val buffer: StringBuilder = StringBuilder()
        // Stays empty if the send fails, so removeCallbacks in finish then has nothing to remove.
        var timeout: Runnable = Runnable {}
    }

    /**
     * The first failing check wins, so a two-frame plan reports the frame count even if its other
     * fields are also wrong.
     */
    override fun unsupportedReason(plan: CommandPlan): String? = when {
        closed.get() -> "runtime is closed"
        !plan.isSupported || plan.frames.size != 1 -> "legacy runtime expects one frame"
        plan.sendMode != SendMode.QUEUED_POLLING -> "legacy command requires serialized ACK mode"
        plan.responseMode != ResponseMode.ACK -> "legacy command requires ACK response mode"
        plan.timeoutMs <= 0L -> "invalid timeout"
        plan.frames[0].portRole != PortRole.MAIN -> "legacy runtime supports the main port only"
        plan.runtimeData !is LegacyAucmaExpectedReply -> "missing expected ACK command"
        !LegacyAucmaFrames.isValid(plan.frames[0].hex) -> "invalid 7E frame"
        else -> null
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        val resolver = { role: PortRole -> if (role == PortRole.MAIN) port else null }
        return execute(resolver, plan)
    }

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan
    ): BoardCommandResult {
        if (closed.get()) return BoardCommandResult.START_FAILED
        if (unsupportedReason(plan) != null) return BoardCommandResult.UNSUPPORTED
        // A null or blank port fails before any state changes.
        val port = portResolver(PortRole.MAIN)?.takeIf(String::isNotBlank) ?: return BoardCommandResult.START_FAILED
        val expected = plan.runtimeData as LegacyAucmaExpectedReply
        val command = ActiveCommand(port, plan, expected, CompletableDeferred())
        synchronized(lock) {
            // Rechecked under the lock because shutdown can run between the first check and here.
            if (closed.get()) return BoardCommandResult.START_FAILED
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            val now = SystemClock.elapsedRealtime()
            // Expired entries are pruned on each call, so the map only holds blocks that are still
            // live.
            timedOutSignatures.entries.removeAll { it.value <= now }
            val timedOutUntil = timedOutSignatures[AckSignature(port, expected.command, expected.address)]
            if (timedOutUntil != null && timedOutUntil > now) {
                // A blocked command still becomes latestCompletion, so awaitCompletion reports
                // this failure and not an earlier result.
                command.done.complete(BoardCommandResult.START_FAILED)
                latestCompletion = command.done
                return BoardCommandResult.START_FAILED
            }
            active = command
            latestCompletion = command.done
        }

        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(respPort: String?, buffer: ByteArray?, size: Int) {
                if (respPort == command.port && buffer != null && size > 0 && isActive(command)) {
                    // size is clamped to the array length, so a size of 300 with a 256-byte buffer
                    // copies 256 bytes.
                    val hex = buffer.copyOf(size.coerceIn(0, buffer.size))
                        .joinToString(separator = "") { "%02X".format(it.toInt() and 0xFF) }
                    // Parsing runs on the handler thread, so receive and timeout never run at the
                    // same time.
                    handler.post { receive(command, hex) }
                }
            }
        }
        command.listener = listener
        // Registered before sending so a fast ACK is not missed.
        BoardSerialFacade.onDataReceived(listener)
        if (!sendHex(port, plan.frames.first().hex)) {
            finish(command, BoardCommandResult.START_FAILED)
            return BoardCommandResult.START_FAILED
        } else {
            command.timeout = Runnable { timeout(command) }
            // The wait is the shorter of the two values: 10000 ms becomes 4000 ms, while 1500 ms
            // stays 1500 ms.
            handler.postDelayed(command.timeout, plan.timeoutMs.coerceAtMost(ACK_TIMEOUT_MS))
        }
        return BoardCommandResult.SENT
    }

    private fun isActive(command: ActiveCommand): Boolean = synchronized(lock) { active === command }

    // Frames start with "7E", carry their byte length in chars 2..4,
    // the address in chars 6..8 and the command in chars 8..10.
    private fun receive(command: ActiveCommand, hex: String) {
        if (!isActive(command)) return
        command.buffer.append(hex)
        // 20 chars is 10 bytes, the smallest length accepted below.
        while (command.buffer.length >= 20) {
            val text = command.buffer.toString()
            val start = text.indexOf("7E")
            if (start < 0) {
                // Keeps the last two chars so a 7E marker split across two chunks can still be
                // found.
                command.buffer.delete(0, command.buffer.length - 2)
                return
            }
            if (start > 0) command.buffer.delete(0, start)
            // After trimming, the buffer can drop below the 20 chars checked by the loop.
            if (command.buffer.length < 6) return
            val len = command.buffer.substring(2, 4).toIntOrNull(16) ?: -1
            // An out-of-range length means this 7E is not a frame start. For example, "7E05…"
            // drops the two chars and the search repeats.
            if (len !in 10..255) {
                command.buffer.delete(0, 2)
                continue
            }
            // The length counts bytes including the marker, so 0x0C (12) needs 24 chars.
            val totalChars = len * 2
            if (command.buffer.length < totalChars) return
            val frame = command.buffer.substring(0, totalChars)
            command.buffer.delete(0, totalChars)
            // Invalid frames are consumed and skipped. Valid frames with another command or
            // address are also consumed without finishing.
            if (!LegacyAucmaFrames.isValid(frame)) continue
            val cmd = frame.substring(8, 10).toIntOrNull(16) ?: continue
            val addr = frame.substring(6, 8).toIntOrNull(16) ?: continue
            if (cmd == command.expected.command && addr == command.expected.address) {
                finish(command, BoardCommandResult.SENT)
                return
            }
        }
    }

    private fun timeout(command: ActiveCommand) {
        synchronized(lock) {
            // Only a still-active command is blocked, so a timeout that loses the race to a
            // matching ACK records nothing.
            if (active !== command) return
            // The block lasts 4000 ms from now, whatever the plan's own timeout was.
            timedOutSignatures[AckSignature(command.port, command.expected.command, command.expected.address)] =
                SystemClock.elapsedRealtime() + ACK_TIMEOUT_MS
        }
        finish(command, BoardCommandResult.START_FAILED)
    }

    private fun finish(command: ActiveCommand, result: BoardCommandResult) {
        // Only the caller that clears active goes on, so the listener is removed once and the
        // deferred is completed once.
        synchronized(lock) {
            if (active !== command) return
            active = null
        }
        command.listener?.let(BoardSerialFacade::removeOnDataReceived)
        // Touching handler would create the thread, so it is skipped if the thread was never
        // started.
        if (thread.isInitialized()) handler.removeCallbacks(command.timeout)
        command.done.complete(result)
    }

    override suspend fun awaitCompletion(): BoardCommandResult =
        synchronized(lock) { latestCompletion }?.await() ?: BoardCommandResult.SENT

    override fun cancelActive() {
        val command = synchronized(lock) { active } ?: return
        finish(command, BoardCommandResult.START_FAILED)
    }

    override fun shutdown() {
        // compareAndSet ensures the shutdown steps run only once.
        if (!closed.compareAndSet(false, true)) return
        cancelActive()
        if (thread.isInitialized()) {
            // Drops pending receive and timeout posts before the looper quits.
            handler.removeCallbacksAndMessages(null)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                thread.value.quitSafely()
            } else {
                thread.value.quit()
            }
        }
    }

    private companion object {
        const val ACK_TIMEOUT_MS = 4_000L
    }
}

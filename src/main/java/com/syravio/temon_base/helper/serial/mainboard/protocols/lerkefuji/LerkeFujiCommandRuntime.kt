/*
 * Runs Lerke Fuji vend commands on one main serial port: it sends the vend frame, then polls for
 * the vend result until a finishing status arrives or the timeout fires. Direct query plans are
 * checked and then handed to BoardCommandRuntime. For vend plans, unsupportedReason validates the
 * plan before execute claims the commandRunning flag. All sends, polls and status checks run on
 * one lazily started worker thread. The serial listener only encodes incoming bytes, then posts
 * the parsing to that thread. The finish step removes the listener and both scheduled runnables
 * and releases the flag, so another command can start.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.lerkefuji

import android.os.Handler
import android.os.HandlerThread
import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandExecutor
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.RuntimeCommandGuard
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.sendHex
import com.syravio.temon_base.helper.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Execution runtime for Lerke Fuji vend orders.
 *
 * - transport: one main serial port carrying both query and vend traffic
 * - vend frames carry command `0x06` at byte 2
 * - after the vend frame is sent, the vend result is queried periodically
 * - finished results are any status results other than `0x09`
 */
class LerkeFujiCommandRuntime(
    private val protocol: LerkeFujiProtocol? = null,
) : BoardCommandExecutor {

    /**
     * Sequence numbers stay within 1..MAX_SEQUENCE. A channel byte outside VALID_CHANNEL is
     * treated as unknown.
     */
    private companion object {
        private const val TAG = "LerkeFujiCommandRuntime"
        private const val VEND_COMMAND = 0x06
        private const val RUNNING_RESULT = 0x09
        private const val POLL_INTERVAL_MS = 100L
        private const val MAX_SEQUENCE = 0xFF
        private val VALID_CHANNEL = 1..255
    }

    /**
     * Each runtime instance gets one worker thread, created and started on first use. Its handler
     * serialises all sends, polls and status handling.
     */
    private val workerThread by lazy {
        HandlerThread("lerke-fuji-command-runtime").apply { start() }
    }
    private val workerHandler by lazy { Handler(workerThread.looper) }
    /**
     * Allows one polled vend per runtime instance at a time. It is set by execute and cleared by
     * finish.
     */
    private val commandRunning = AtomicBoolean(false)

    /**
     * Returns null when the plan can run, otherwise a reason string. Checks run in order, so the
     * first failing rule gives the message.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (isDirectQueryPlan(plan)) {
            return BoardCommandRuntime.unsupportedReason(plan)
        }
        if (!plan.isSupported) return "no frames"
        if (plan.frames.size != 1) return "Lerke Fuji vend requires exactly one frame"
        if (plan.frames.single().portRole != PortRole.MAIN) {
            return "portRole=${plan.frames.single().portRole} requires custom routing"
        }
        if (plan.frames.single().hex.isBlank()) return "blank frame"
        val bytes = LerkeFujiCommandBuilder.parseBytes(plan.frames.single().hex)
            ?: return "invalid Lerke Fuji frame"
        if (!LerkeFujiCommandBuilder.isValidFrame(plan.frames.single().hex)) {
            return "invalid Lerke Fuji frame"
        }
        // Byte 2 must be the vend command. Byte 1 is used later as the sequence and byte 3 as the
        // channel.
        if (bytes[2] != VEND_COMMAND) {
            return "command=${bytes[2]} is not a vend/query frame"
        }
        if (plan.timeoutMs <= 0L) return "invalid timeoutMs=${plan.timeoutMs}"
        if (plan.sendMode != SendMode.QUEUED_POLLING) {
            return "sendMode=${plan.sendMode} requires a custom runtime"
        }
        if (plan.responseMode != ResponseMode.POLL_UNTIL_COMPLETE) {
            return "responseMode=${plan.responseMode} requires a custom runtime"
        }
        return null
    }

    /**
     * Matches a single valid vend frame sent DIRECT to the main port with no response handling.
     * Such plans skip polling entirely.
     */
    private fun isDirectQueryPlan(plan: CommandPlan): Boolean {
        val frame = plan.frames.firstOrNull() ?: return false
        val bytes = LerkeFujiCommandBuilder.parseBytes(frame.hex) ?: return false
        return plan.sendMode == SendMode.DIRECT &&
            plan.responseMode == ResponseMode.NONE &&
            frame.portRole == PortRole.MAIN &&
            LerkeFujiCommandBuilder.isValidFrame(frame.hex) &&
            bytes[2] == VEND_COMMAND
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        // Adapts a single port into a resolver that answers only for the main role.
        return execute({ role -> if (role == PortRole.MAIN) port else null }, plan)
    }

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        if (isDirectQueryPlan(plan)) {
            val directPort = portResolver(PortRole.MAIN)
            if (directPort.isNullOrBlank()) {
                Logger.e(TAG, "Unsupported Lerke Fuji query plan: missing main port")
                return BoardCommandResult.UNSUPPORTED
            }
            return BoardCommandRuntime.execute(portResolver, plan)
        }

        val reason = unsupportedReason(plan)
        if (reason != null) {
            Logger.e(TAG, "Unsupported Lerke Fuji command plan: $reason")
            return BoardCommandResult.UNSUPPORTED
        }

        val safePort = portResolver(PortRole.MAIN)
        if (safePort.isNullOrBlank()) {
            Logger.e(TAG, "Unsupported Lerke Fuji command plan: missing main port")
            return BoardCommandResult.UNSUPPORTED
        }
        // Claims the busy flag only after every validation has passed. A rejected plan therefore
        // never leaves the flag set.
        if (!commandRunning.compareAndSet(false, true)) {
            Logger.e(TAG, "Lerke Fuji command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }

        val vendFrame = plan.frames.single().hex
        val completed = AtomicBoolean(false)
        // Polling sequences continue from the vend frame's byte 1, falling back to 1.
        val sendSequence = LerkeFujiCommandBuilder.parseBytes(vendFrame)
            ?.getOrNull(1) ?: 1
        val activeChannelNo = activeVendChannel(vendFrame)

        var listener: EasySerial.OnDataReceivedListener? = null
        var timeoutRunnable: Runnable? = null
        var queryRunnable: Runnable? = null

        // Idempotent: the compareAndSet lets only the first caller, whether timeout or status, do
        // the cleanup. Later calls return at once.
        fun finish() {
            if (!completed.compareAndSet(false, true)) return
            listener?.let(EasySerial::removeOnDataReceived)
            timeoutRunnable?.let(workerHandler::removeCallbacks)
            queryRunnable?.let(workerHandler::removeCallbacks)
            commandRunning.set(false)
        }

        // Runs on the serial callback thread. Responses from other ports, empty reads or arrivals
        // after completion are ignored before encoding.
        listener = EasySerial.OnDataReceivedListener listener@{ eventPort, data, size ->
            if (eventPort != safePort || data == null || size <= 0 || completed.get()) return@listener
            val responseHex = try {
                HexCodec.encode(data, 0, size)
            } catch (e: Exception) {
                Logger.e(TAG, "Lerke Fuji encode response failed: ${e.message}", e)
                return@listener
            }
            // Parsing and the finish decision happen on the worker thread, which serialises them
            // with the polling runnables.
            workerHandler.post {
                if (completed.get()) return@post
                val status = LerkeFujiParser.parseSpring(responseHex)
                if (shouldFinishForStatus(status, activeChannelNo)) finish()
            }
        }

        // Scheduled plan.timeoutMs after execute posts it, not after the vend frame is actually
        // sent.
        timeoutRunnable = Runnable {
            Logger.e(TAG, "Lerke Fuji command timeout waiting for vend result")
            finish()
        }

        queryRunnable = object : Runnable {
            private var sequence = sendSequence

            // Sequence numbers wrap within 1..MAX_SEQUENCE.
            private fun nextFrameSequence(): Int {
                // Example with MAX_SEQUENCE 255: 254 becomes 255, and 255 becomes 0 + 1 = 1. A
                // vend byte 1 of 7 makes the first query use 8.
                sequence = sequence % MAX_SEQUENCE + 1
                return sequence
            }

            override fun run() {
                if (completed.get()) return
                // A frame from the protocol takes precedence, and then nextFrameSequence is not
                // called. If the builder also returns null, the vend frame itself is resent.
                val queryFrame = protocol?.nextVendResultQueryFromVendFrame(vendFrame)
                    ?: LerkeFujiCommandBuilder.queryVendResultFromVendFrame(vendFrame, nextFrameSequence())
                    ?: vendFrame
                sendHex(safePort, queryFrame)
                // Reschedules itself every POLL_INTERVAL_MS until completed is set.
                workerHandler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }

        return RuntimeCommandGuard.start(
            tag = TAG,
            commandRunning = commandRunning,
            cleanup = {
                listener?.let(EasySerial::removeOnDataReceived)
                timeoutRunnable?.let(workerHandler::removeCallbacks)
                queryRunnable?.let(workerHandler::removeCallbacks)
            },
        ) {
            // The listener is registered before the vend frame is posted, so an early reply is not
            // missed.
            EasySerial.onDataReceived(listener)
            workerHandler.post {
                sendHex(safePort, vendFrame)
                // The first query goes out one interval after the vend frame, on the same thread.
                workerHandler.postDelayed(queryRunnable, POLL_INTERVAL_MS)
            }
            workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)
        }
    }

    /**
     * Reads the channel from byte 3. Values outside 1..255, such as 0, give null, which lets any
     * channel's status finish the command.
     */
    private fun activeVendChannel(vendFrame: String): Int? {
        return LerkeFujiCommandBuilder.parseBytes(vendFrame)
            ?.getOrNull(3)
            ?.takeIf { it in VALID_CHANNEL }
    }

    // A non-running result completes the command when it belongs to the active
    // channel, or when either channel number is unknown.
    internal fun shouldFinishForStatus(
        status: ComDataBean.DataStatus?,
        activeChannelNo: Int?,
    ): Boolean {
        // Example: active channel 5 with status channel 5 and result 0x09 keeps polling. Result
        // 0x00 on channel 5 finishes the command, while result 0x00 on channel 3 is ignored.
        return status != null &&
            status.channelResult != RUNNING_RESULT &&
            (activeChannelNo == null || status.channelNo == null || status.channelNo == activeChannelNo)
    }
}

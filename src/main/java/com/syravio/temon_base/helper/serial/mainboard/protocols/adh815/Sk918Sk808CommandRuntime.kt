/*
 * Runs mainboard command plans over serial, doing all sending and sleeping on one background
 * HandlerThread. A plan is first checked by unsupportedReason. Plans that use neither handshake
 * mode nor ACK responses are sent frame by frame with retries. Handshake or ACK plans send a reset
 * frame and a key frame, then wait on the main port for a key ack before sending the salted open
 * frame. The commandRunning flag admits one command at a time and is handed to RuntimeCommandGuard
 * along with a cleanup.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.adh815

import android.os.Handler
import android.os.HandlerThread
import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.helper.serial.sendHex
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandExecutor
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.RuntimeCommandGuard
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal class Sk918Sk808CommandRuntime : BoardCommandExecutor {
    /**
     * Created and started on first use. Each handshake step, ack check and direct send is posted
     * here, so the caller's thread never sleeps between frames.
     */
    private val workerThread by lazy {
        HandlerThread("sk918-sk808-command-runtime").apply {
            start()
        }
    }
    private val workerHandler by lazy {
        Handler(workerThread.looper)
    }
    /**
     * Set true when a command is accepted. It is cleared by finish, or by the finally block of a
     * direct send.
     */
    private val commandRunning = AtomicBoolean(false)

    /**
     * Returns null when the plan can run, or else a reason. A plan that uses either handshake mode
     * or ACK must pass every check below, so the last two checks end up requiring both. For
     * example, HANDSHAKE_THEN_COMMAND with a non-ACK response mode gets past the frame checks and
     * then fails on responseMode.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (plan.sendMode != SendMode.HANDSHAKE_THEN_COMMAND &&
            plan.responseMode != ResponseMode.ACK
        ) {
            return BoardCommandRuntime.unsupportedReason(plan)
        }
        if (!plan.isSupported) return "no frames"
        // The frames must come in the order reset, key, open.
        if (plan.frames.size != 3) return "SK808 vend requires reset, key handshake, and salted open frames"
        val nonMainFrame = plan.frames.firstOrNull { it.portRole != PortRole.MAIN }
        if (nonMainFrame != null) return "portRole=${nonMainFrame.portRole} requires custom routing"
        if (plan.frames.any { it.hex.isBlank() }) return "blank frame"
        if (Sk918CommandBuilder.commandCode(plan.frames[0].hex) != "06") {
            return "first frame is not reset command"
        }
        // The key read from the second frame is what the third frame must be salted with.
        val key = Sk918CommandBuilder.sk808Key(plan.frames[1].hex)
            ?: return "second frame is not key handshake command"
        if (!Sk918CommandBuilder.isValidSk808Open(plan.frames[2].hex, key)) {
            return "third frame is not a valid key-salted open command"
        }
        if (plan.timeoutMs <= 0) return "invalid timeoutMs=${plan.timeoutMs}"
        if (plan.sendMode != SendMode.HANDSHAKE_THEN_COMMAND) {
            return "sendMode=${plan.sendMode} requires a custom runtime"
        }
        if (plan.responseMode != ResponseMode.ACK) {
            return "responseMode=${plan.responseMode} requires a custom runtime"
        }
        return null
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        // The single port is returned only for the MAIN role. Every other role resolves to null.
        return execute({ role -> port.takeIf { role == PortRole.MAIN } }, plan)
    }

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        unsupportedReason(plan)?.let { reason ->
            Logger.e(TAG, "Unsupported SK918 SK808 command plan: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        // Only plans that the general runtime accepted, and that use neither handshake mode nor
        // ACK, reach this branch.
        if (!plan.requiresSk808HandshakeRuntime()) {
            return executeDirectPlanWithGuard(portResolver, plan)
        }

        val mainPort = portResolver(PortRole.MAIN)
        if (mainPort.isNullOrBlank()) {
            Logger.e(TAG, "Unsupported SK918 SK808 command plan: missing main port")
            return BoardCommandResult.UNSUPPORTED
        }
        // A second call made while a command is in flight gets COMMAND_RUNNING rather than
        // waiting.
        if (!commandRunning.compareAndSet(false, true)) {
            Logger.d(TAG, "SK918 SK808 command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }

        val reset = plan.frames[0]
        val keyCommand = plan.frames[1].hex
        val openCommand = plan.frames[2].hex
        // Ensures cleanup runs once, whichever of ack or timeout wins.
        val completed = AtomicBoolean(false)
        lateinit var timeoutRunnable: Runnable
        lateinit var listener: EasySerial.OnDataReceivedListener

        fun finish() {
            if (!completed.compareAndSet(false, true)) return
            EasySerial.removeOnDataReceived(listener)
            workerHandler.removeCallbacks(timeoutRunnable)
            commandRunning.set(false)
        }

        // Fires when no key ack arrives within timeoutMs. The open frame is then never sent.
        timeoutRunnable = Runnable {
            Logger.e(TAG, "SK918 SK808 command timeout waiting for key ack")
            finish()
        }
        listener = object : EasySerial.OnDataReceivedListener {
            override fun onDataReceived(portName: String?, data: ByteArray?, size: Int) {
                // Ignores bytes from other ports, empty reads, and anything that arrives after
                // completion.
                if (portName != mainPort || data == null || size <= 0 || completed.get()) return
                val hex = try {
                    HexCodec.encode(data, 0, size)
                } catch (e: Exception) {
                    Logger.e(TAG, "SK918 SK808 encode response failed: ${e.message}", e)
                    return
                }
                // Posting puts the open send on the worker thread, behind the already-posted reset
                // and key sends.
                workerHandler.post {
                    // Checked again because the timeout may have finished the command after this
                    // block was posted.
                    if (completed.get()) return@post
                    // Data that is not a key ack is ignored, and waiting continues.
                    if (Sk918CommandBuilder.isSk808KeyAck(hex)) {
                        sendHex(mainPort, openCommand)
                        finish()
                    }
                }
            }
        }

        return RuntimeCommandGuard.start(
            tag = TAG,
            commandRunning = commandRunning,
            cleanup = {
                EasySerial.removeOnDataReceived(listener)
                workerHandler.removeCallbacks(timeoutRunnable)
            }
        ) {
            // The listener is registered before anything is sent, so an early ack is not missed.
            EasySerial.onDataReceived(listener)
            workerHandler.post {
                sendHex(mainPort, reset.hex)
                if (reset.delayAfterMs > 0) {
                    sleepAfterFrame(reset.delayAfterMs)
                }
                sendHex(mainPort, keyCommand)
            }
            // The timeout is counted from posting, so it also covers the reset delay and both
            // sends.
            workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)
        }
    }

    private fun executeDirectPlanWithGuard(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan
    ): BoardCommandResult {
        if (!commandRunning.compareAndSet(false, true)) {
            Logger.d(TAG, "SK918 SK808 command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }
        return RuntimeCommandGuard.start(
            tag = TAG,
            commandRunning = commandRunning,
            cleanup = {}
        ) {
            // Handler.post returns false when the looper is exiting. That case is raised as an
            // exception rather than leaving the flag set.
            val posted = workerHandler.post {
                try {
                    sendDirectPlan(portResolver, plan)
                } finally {
                    // Clears the flag even if a send throws.
                    commandRunning.set(false)
                }
            }
            if (!posted) {
                throw IllegalStateException("failed to post direct command")
            }
        }
    }

    private fun sendDirectPlan(portResolver: (PortRole) -> String?, plan: CommandPlan) {
        // Runs retryCount + 1 passes over the frames. With retryCount 2, every frame and its delay
        // repeat three times.
        repeat(plan.retryCount + 1) {
            plan.frames.forEach { frame ->
                sendHex(portResolver(frame.portRole), frame.hex)
                if (frame.delayAfterMs > 0) {
                    sleepAfterFrame(frame.delayAfterMs)
                }
            }
        }
    }

    private fun CommandPlan.requiresSk808HandshakeRuntime(): Boolean {
        return sendMode == SendMode.HANDSHAKE_THEN_COMMAND ||
            responseMode == ResponseMode.ACK
    }

    internal fun sleepAfterFrame(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag. The sleep is cut short, but the caller goes on sending.
            Thread.currentThread().interrupt()
            Logger.e(TAG, "Interrupted after SK918 SK808 reset frame")
        }
    }

    private companion object {
        private const val TAG = "Sk918Sk808CommandRuntime"
    }
}

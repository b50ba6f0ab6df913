/*
 * Runs one Fuji VSI command on the main serial port: it waits for the board to poll, answers the
 * first poll with the queued frame and later polls with an ack, and ends on a NAK, on a vend
 * report after the send, or on a timeout. unsupportedReason screens the plan before anything else
 * happens. execute then claims the shared commandRunning flag and builds a listener and a timeout
 * that exist only for that call. The listener posts its handling to one worker thread, so the
 * protocol state is only read and changed there, and finish releases the listener, the timeout and
 * the flag at most once.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujivsi

import android.os.Handler
import android.os.HandlerThread
import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandExecutor
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.RuntimeCommandGuard
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.sendHex
import com.syravio.temon_base.helper.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

class FujiVsiCommandRuntime : BoardCommandExecutor {
    private companion object {
        private const val TAG = "FujiVsiCommandRuntime"
        /**
         * Fallback session id, used when the response is not a frame the parser accepts.
         */
        private const val DEFAULT_SESSION_ID = 0x01
    }

    /**
     * One thread, created on first use and shared by every execute call, runs both the response
     * handling and the timeout, so they never overlap.
     */
    private val workerThread: HandlerThread by lazy {
        HandlerThread("fuji-vsi-command-runtime").apply { start() }
    }
    private val workerHandler: Handler by lazy {
        Handler(workerThread.looper)
    }
    /**
     * Allows one command at a time per runtime instance; execute sets it and finish clears it.
     */
    private val commandRunning = AtomicBoolean(false)

    /**
     * Returns null when the plan can run, else the first failing check as text, so the order of
     * the checks decides which reason is reported.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "no frames"
        if (plan.frames.size != 1) return "Fuji VSI command requires exactly one queued frame"
        if (plan.frames.first().portRole != PortRole.MAIN) {
            return "portRole=${plan.frames.first().portRole} requires custom routing"
        }
        if (plan.frames.first().hex.isBlank()) return "blank frame"
        if (!FujiVsiParser.isValidFrame(plan.frames.first().hex)) return "invalid Fuji VSI frame"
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
     * Single-port overload: only the MAIN role resolves to the given port, and every other role
     * resolves to null.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute(portResolver = { role -> if (role == PortRole.MAIN) port else null }, plan = plan)

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan
    ): BoardCommandResult {
        val reason = unsupportedReason(plan)
        if (reason != null) {
            Logger.e(TAG, "Unsupported Fuji VSI command plan: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        val serialPort = portResolver(PortRole.MAIN)
        if (serialPort.isNullOrBlank()) {
            Logger.e(TAG, "Unsupported Fuji VSI command plan: missing main port")
            return BoardCommandResult.UNSUPPORTED
        }
        // compareAndSet claims the flag atomically, so of two concurrent callers only one proceeds
        // and the other gets COMMAND_RUNNING.
        if (!commandRunning.compareAndSet(false, true)) {
            Logger.e(TAG, "Fuji VSI command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }

        val commandHex = plan.frames.first().hex
        val completed = AtomicBoolean(false)
        // commandSent is only read and written inside worker-thread posts, so a plain var serves.
        var commandSent = false
        // Declared lateinit because finish uses both values while each closure in turn calls
        // finish.
        lateinit var receivedListener: EasySerial.OnDataReceivedListener
        lateinit var timeoutRunnable: Runnable

        fun finish() {
            // The timeout and a NAK or vend report can both reach finish; the second call returns
            // here, so it cannot clear commandRunning for a command started after this one.
            if (!completed.compareAndSet(false, true)) return
            EasySerial.removeOnDataReceived(receivedListener)
            workerHandler.removeCallbacks(timeoutRunnable)
            commandRunning.set(false)
        }

        timeoutRunnable = Runnable {
            Logger.e(TAG, "Fuji VSI command timeout waiting for poll/report")
            finish()
        }
        receivedListener = EasySerial.OnDataReceivedListener { responsePort, data, length ->
            if (responsePort != serialPort || data == null || length <= 0 || completed.get()) return@OnDataReceivedListener
            val responseHex = try {
                HexCodec.encode(data, 0, length)
            } catch (error: Exception) {
                Logger.e(TAG, "Fuji VSI encode response failed: ${error.message}", error)
                return@OnDataReceivedListener
            }
            workerHandler.post {
                if (completed.get()) return@post
                // A valid poll carrying byte 0x05 at index 4 gives session 5, and the replies are
                // stamped with it; a response the parser rejects gets session 0x01.
                val sessionId = FujiVsiParser.sessionId(responseHex) ?: DEFAULT_SESSION_ID
                when {
                    // The first poll carries the queued command; later polls are acknowledged.
                    FujiVsiParser.isPoll(responseHex) -> {
                        if (!commandSent) {
                            val stampedCommand = FujiVsiCommandBuilder.withSessionId(commandHex, sessionId)
                            // If withSessionId returns null, the unstamped frame is sent as
                            // queued.
                            sendHex(serialPort, stampedCommand ?: commandHex)
                            commandSent = true
                        } else {
                            sendHex(serialPort, FujiVsiCommandBuilder.ack(sessionId))
                        }
                    }
                    // The board's acks need no reply and do not end the command.
                    FujiVsiParser.isAck(responseHex) -> Unit
                    FujiVsiParser.isNak(responseHex) -> finish()
                    else -> {
                        // Any other valid frame is acknowledged first, including the vend report
                        // that finishes the command on the next line.
                        if (FujiVsiParser.isValidFrame(responseHex)) {
                            sendHex(serialPort, FujiVsiCommandBuilder.ack(sessionId))
                        }
                        // A vend report that arrives before the command was sent is acked but does
                        // not end this command.
                        if (commandSent && FujiVsiParser.isVendReport(responseHex)) finish()
                    }
                }
            }
        }
        // The listener registration and the timeout are handed to RuntimeCommandGuard with
        // commandRunning and a cleanup that removes both, and its result is what execute returns.
        return RuntimeCommandGuard.start(
            tag = TAG,
            commandRunning = commandRunning,
            cleanup = {
                EasySerial.removeOnDataReceived(receivedListener)
                workerHandler.removeCallbacks(timeoutRunnable)
            },
            block = {
                EasySerial.onDataReceived(receivedListener)
                workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)
            }
        )
    }
}

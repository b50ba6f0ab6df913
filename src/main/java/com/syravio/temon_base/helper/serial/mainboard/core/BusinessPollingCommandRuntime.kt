/*
 * Sends a protocol command plan as hex frames to serial ports, choosing each frame's port by its
 * role. It first rejects plans it cannot handle. execute then checks that every frame's role
 * resolves to a non-blank port, and sends either inline or on a lazily started background looper
 * when frame delays or retries are present. For background plans, SENT is returned before any
 * frame is written.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import android.os.Handler
import android.os.HandlerThread

import com.syravio.temon_base.helper.serial.sendHex
import com.syravio.temon_base.helper.util.Logger

/**
 * Default command runtime for business-polling protocols.
 *
 * Plans with frame delays or retries are sent on a background worker thread;
 * all others are sent on the calling thread.
 */
class BusinessPollingCommandRuntime : BoardCommandExecutor {
    /**
     * Created on the first background plan; its single looper runs background plans one at a time,
     * in posting order.
     */
    private val workerThread: HandlerThread by lazy {
        HandlerThread("business-polling-command-runtime").apply { start() }
    }
    private val workerHandler: Handler by lazy {
        Handler(workerThread.looper)
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        // Only the MAIN role maps to the given port, so a frame on any other role makes execute
        // return START_FAILED.
        return execute(portResolver = { role -> port.takeIf { role == PortRole.MAIN } }, plan = plan)
    }

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        val reason = unsupportedReason(plan)
        if (reason != null) {
            Logger.e(TAG, "Unsupported business-polling command plan: $reason")
            return BoardCommandResult.UNSUPPORTED
        }

        // Resolving every frame's port up front stops a plan from starting when a later frame has
        // no port.
        val missingRole = plan.frames.firstOrNull { frame -> portResolver(frame.portRole).isNullOrBlank() }?.portRole
        if (missingRole != null) {
            Logger.d(TAG, "Business-polling command start failed: missing port for role=$missingRole")
            return BoardCommandResult.START_FAILED
        }

        // Plans that sleep or repeat move off the caller's thread; retryCount 2 sends the whole
        // frame list three times.
        val shouldSendInBackground = plan.frames.any { it.delayAfterMs > 0 } || plan.retryCount > 0
        if (shouldSendInBackground) {
            workerHandler.post { sendPlan(portResolver, plan) }
        } else {
            sendPlan(portResolver, plan)
        }

        return BoardCommandResult.SENT
    }

    /**
     * Returns null for a usable plan; otherwise returns the first failing check, in the order
     * below.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        return when {
            !plan.isSupported -> "no frames"
            plan.retryCount < 0 -> "negative retryCount=${plan.retryCount}"
            plan.frames.any { it.hex.isBlank() } -> "blank frame"
            plan.sendMode !in SUPPORTED_SEND_MODES -> "sendMode=${plan.sendMode} requires a custom runtime"
            plan.responseMode !in SUPPORTED_RESPONSE_MODES -> "responseMode=${plan.responseMode} requires a custom runtime"
            else -> null
        }
    }

    private fun sendPlan(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ) {
        repeat(plan.retryCount + 1) { attemptIndex ->
            plan.frames.forEach { frame ->
                sendHex(portResolver(frame.portRole), frame.hex)
                if (frame.delayAfterMs > 0) {
                    sleepAfterFrame(frame.delayAfterMs, attemptIndex, frame.hex)
                }
            }
        }
    }

    private fun sleepAfterFrame(delayAfterMs: Long, attemptIndex: Int, frameHex: String) {
        try {
            Thread.sleep(delayAfterMs)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag; later sleeps in the same plan then throw at once, so
            // the remaining frames are sent without delays.
            Thread.currentThread().interrupt()
            Logger.e(
                TAG,
                "Interrupted after business-polling frame attempt=$attemptIndex, frame=$frameHex",
            )
        }
    }

    private companion object {
        private const val TAG = "BusinessPollingCommandRuntime"

        /**
         * execute rejects as UNSUPPORTED any plan whose send or response mode is outside these
         * sets.
         */
        private val SUPPORTED_SEND_MODES = setOf(
            SendMode.DIRECT,
            SendMode.DIRECT_SEQUENCE,
            SendMode.REPEATED,
            SendMode.QUEUED_POLLING,
            SendMode.PORT_SELECTED,
            SendMode.RAW_ASCII,
            SendMode.ADDRESSED,
        )

        private val SUPPORTED_RESPONSE_MODES = setOf(
            ResponseMode.NONE,
            ResponseMode.POLL_UNTIL_COMPLETE,
            ResponseMode.STREAM_STATE,
        )
    }
}

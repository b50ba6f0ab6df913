/*
 * Checks a command plan and sends its hex frames over a serial port, either on the caller's thread
 * or on one shared background thread. Both execute overloads call unsupportedReason first and
 * return UNSUPPORTED if it finds a problem. A plan with no frame delays and no retries is sent
 * right away. Any other plan is posted to the handler, and SENT is returned once it is queued, not
 * once it has been sent. Delayed plans share one looper, so they run one after another in the
 * order they were posted.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import android.os.Handler
import android.os.HandlerThread
import com.syravio.temon_base.helper.serial.sendHex
import com.syravio.temon_base.helper.util.Logger

internal object BoardCommandRuntime : BoardCommandExecutor {
    private const val TAG = "BoardCommandRuntime"

    /**
     * Nothing is created until the first plan that has delays or retries. The thread is started
     * once and never stopped.
     */
    private val delayedThread: HandlerThread by lazy {
        HandlerThread("main-board-command-runtime").apply { start() }
    }

    private val delayedHandler: Handler by lazy {
        Handler(delayedThread.looper)
    }

    /**
     * The checks run in order and the first failure is returned, so a plan with no frames reports
     * "no frames" even if other fields are also invalid.
     */
    override fun unsupportedReason(plan: CommandPlan): String? = when {
        !plan.isSupported -> "no frames"
        plan.retryCount < 0 -> "negative retryCount=${plan.retryCount}"
        plan.responseMode != ResponseMode.NONE -> "responseMode=${plan.responseMode} requires a stateful runtime"
        plan.sendMode != SendMode.DIRECT &&
            plan.sendMode != SendMode.DIRECT_SEQUENCE &&
            plan.sendMode != SendMode.REPEATED -> "sendMode=${plan.sendMode} requires a custom runtime"
        // Every frame that passes this check is MAIN, so the resolver overload only ever asks for
        // the MAIN role.
        plan.frames.any { it.portRole != PortRole.MAIN } -> "portRole=${plan.frames.first { it.portRole != PortRole.MAIN }.portRole} requires port routing"
        plan.frames.any { it.hex.isBlank() } -> "blank frame"
        else -> null
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        val unsupportedReason = unsupportedReason(plan)
        if (unsupportedReason != null) {
            Logger.e(TAG, "Unsupported command plan: $unsupportedReason")
            return BoardCommandResult.UNSUPPORTED
        }

        // Plans with frame delays or retries run on the background thread so the caller is not blocked.
        if (plan.frames.none { it.delayAfterMs > 0 } && plan.retryCount <= 0) {
            sendPlan(port, plan)
        } else {
            delayedHandler.post {
                sendPlan(port, plan)
            }
        }
        return BoardCommandResult.SENT
    }

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        val unsupportedReason = unsupportedReason(plan)
        if (unsupportedReason != null) {
            Logger.e(TAG, "Unsupported command plan: $unsupportedReason")
            return BoardCommandResult.UNSUPPORTED
        }

        // Plans with frame delays or retries run on the background thread so the caller is not blocked.
        if (plan.frames.none { it.delayAfterMs > 0 } && plan.retryCount <= 0) {
            sendPlan(portResolver, plan)
        } else {
            delayedHandler.post {
                sendPlan(portResolver, plan)
            }
        }
        return BoardCommandResult.SENT
    }

    private fun sendPlan(port: String?, plan: CommandPlan) {
        // Each attempt resends the whole frame list, not just the failed frame. For example,
        // retryCount=2 with frames A (100 ms delay) and B sends A, wait, B three times.
        repeat(plan.retryCount + 1) { attempt ->
            plan.frames.forEach { commandFrame ->
                sendHex(port, commandFrame.hex)
                if (commandFrame.delayAfterMs > 0) {
                    sleepAfterFrame(commandFrame.delayAfterMs, attempt, commandFrame.hex)
                }
            }
        }
    }

    private fun sendPlan(portResolver: (PortRole) -> String?, plan: CommandPlan) {
        repeat(plan.retryCount + 1) { attempt ->
            plan.frames.forEach { commandFrame ->
                sendHex(portResolver(commandFrame.portRole), commandFrame.hex)
                if (commandFrame.delayAfterMs > 0) {
                    sleepAfterFrame(commandFrame.delayAfterMs, attempt, commandFrame.hex)
                }
            }
        }
    }

    private fun sleepAfterFrame(delayAfterMs: Long, attempt: Int, hex: String) {
        try {
            Thread.sleep(delayAfterMs)
        } catch (_: InterruptedException) {
            // The interrupt flag is restored here, so each later sleep in the same plan throws at
            // once. The remaining frames are then sent without their delays.
            Thread.currentThread().interrupt()
            Logger.e(TAG, "Interrupted after frame attempt=$attempt, frame=$hex")
        }
    }
}

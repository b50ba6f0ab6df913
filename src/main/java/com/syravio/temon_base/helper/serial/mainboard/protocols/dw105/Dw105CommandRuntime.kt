/*
 * Sends DW105 polling command plans on a dedicated background looper and hands every other plan to
 * the shared BoardCommandRuntime. unsupportedReason gates execute, so a rejected plan is logged
 * and reported as UNSUPPORTED without sending anything. Accepted polling plans are posted to one
 * lazily started HandlerThread, which makes plans from successive calls run one after another in
 * post order.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dw105

import android.os.Handler
import android.os.HandlerThread
import com.syravio.temon_base.helper.serial.sendHex
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandExecutor
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.util.Logger

class Dw105CommandRuntime : BoardCommandExecutor {
    /**
     * The thread is created on first use and shared by all later posts, and the synchronized lazy
     * gives concurrent callers a single thread.
     */
    private val workerThread by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HandlerThread("dw105-command-runtime").apply { start() }
    }
    private val workerHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Handler(workerThread.looper)
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        // Only polling plans get the DW105-specific checks, while other plans take the shared
        // runtime's verdict.
        if (!plan.isDw105PollingPlan()) return BoardCommandRuntime.unsupportedReason(plan)
        if (!plan.isSupported) return "no frames"
        if (plan.retryCount < 0) return "negative retryCount=${plan.retryCount}"
        // Frames must be MAIN because every frame is written to the single port passed to execute,
        // and the first non-MAIN role found is reported.
        plan.frames.firstOrNull { it.portRole != PortRole.MAIN }?.portRole?.let {
            return "portRole=$it requires port routing"
        }
        if (plan.frames.any { it.hex.isBlank() }) return "blank frame"
        return null
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        unsupportedReason(plan)?.let {
            Logger.e(TAG, "Unsupported DW105 command plan: $it")
            return BoardCommandResult.UNSUPPORTED
        }
        if (!plan.isDw105PollingPlan()) return BoardCommandRuntime.execute(port, plan)

        // Polling plans are sent on the worker thread, repeated retryCount + 1 times.
        workerHandler.post {
            // With retryCount 2 and two frames the port sees six writes, each frame followed by
            // its own delay.
            repeat(plan.retryCount + 1) { attemptIndex ->
                plan.frames.forEach { frame ->
                    sendHex(port, frame.hex)
                    if (frame.delayAfterMs > 0) {
                        try {
                            Thread.sleep(frame.delayAfterMs)
                        } catch (ex: InterruptedException) {
                            // Restoring the interrupt flag makes any later sleep in this task
                            // throw at once, so the remaining frames are still sent but without
                            // their delays.
                            Thread.currentThread().interrupt()
                            Logger.e(
                                TAG,
                                "Interrupted after DW105 frame attempt=$attemptIndex, frame=${frame.hex}"
                            )
                        }
                    }
                }
            }
        }
        // Returns as soon as the work is queued, before any frame is written, and the result of
        // each sendHex call is not reported back.
        return BoardCommandResult.SENT
    }

    /**
     * A plan counts as DW105 polling only when it is both queued-polling and poll-until-complete,
     * and any other combination is delegated.
     */
    private fun CommandPlan.isDw105PollingPlan(): Boolean {
        return sendMode == SendMode.QUEUED_POLLING &&
            responseMode == ResponseMode.POLL_UNTIL_COMPLETE
    }

    private companion object {
        const val TAG = "Dw105CommandRuntime"
    }
}

/*
 * Sends the hex frames of a command plan to the ports that a resolver picks for each frame's port
 * role. Plans with no delays and no retries are sent at once on the caller's thread; all other
 * plans are posted to a background handler thread that starts on first use. A generation counter
 * is read when a plan is submitted and checked under lifecycleLock before each frame, so
 * cancelActive and shutdown can stop pending or running plans. Shutdown is one-way: afterwards
 * execute returns START_FAILED.
 */
package com.syravio.temon_mainboard.core

import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.sendHex
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class BusinessPollingCommandRuntime : BoardCommandExecutor {
    /**
     * Kept as a delegate so cancelActive and shutdown can check isInitialized without starting the
     * thread.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("business-polling-command-runtime").also(CoroutineHandlerThread::start)
    }
    private val workerThread by workerThreadDelegate
    private val workerHandlerDelegate = lazy { CoroutineHandler(workerThread.looper) }
    private val workerHandler by workerHandlerDelegate
    private val shutdown = AtomicBoolean(false)
    /**
     * Each plan captures this value; incrementing it makes sendPlan return at its next frame.
     */
    private val executionGeneration = AtomicLong(0)
    private val lifecycleLock = Any()

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        // Only the MAIN role maps to the given port, so a plan with frames for any other role
        // fails to start.
        return execute({ portRole -> if (portRole == PortRole.MAIN) port else null }, plan)
    }

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (shutdown.get()) {
            return BoardCommandResult.START_FAILED
        }
        unsupportedReason(plan)?.let { reason ->
            BoardLog.e(TAG, "Unsupported business-polling command plan: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        // Every frame's port is checked before anything is sent, so a missing port never leaves a
        // plan half sent.
        val unavailablePort = plan.frames.firstOrNull { portResolver(it.portRole).isNullOrBlank() }
        if (unavailablePort != null) {
            BoardLog.d(TAG, "Business-polling command start failed: missing port for role=${unavailablePort.portRole}")
            return BoardCommandResult.START_FAILED
        }
        // Read outside the lock: if cancelActive runs before the post, the plan stops at its first
        // frame.
        val generation = executionGeneration.get()
        val submitted = synchronized(lifecycleLock) {
            if (shutdown.get()) {
                false
            } else {
                // For example, retryCount 0 with all delays 0 is sent inline while the lock is
                // held; sendPlan takes the same lock again, which works because JVM monitors are
                // reentrant.
                val immediate = plan.frames.none { it.delayAfterMs > 0 } && plan.retryCount <= 0
                if (immediate) {
                    sendPlan(portResolver, plan, generation)
                    true
                } else {
                    // post returns false if the handler rejects the runnable, and execute then
                    // reports START_FAILED.
                    workerHandler.post { sendPlan(portResolver, plan, generation) }
                }
            }
        }
        return if (submitted) BoardCommandResult.SENT else BoardCommandResult.START_FAILED
    }

    override fun cancelActive() {
        synchronized(lifecycleLock) {
            executionGeneration.incrementAndGet()
            if (workerHandlerDelegate.isInitialized()) {
                workerHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    override fun shutdown() {
        synchronized(lifecycleLock) {
            // compareAndSet makes any later shutdown call return here.
            if (!shutdown.compareAndSet(false, true)) {
                return
            }
            executionGeneration.incrementAndGet()
            if (workerHandlerDelegate.isInitialized()) {
                workerHandler.removeCallbacksAndMessages(null)
            }
        }
        // The interrupt wakes a sendPlan sleeping between frames; the bumped generation then ends
        // it at the next frame check.
        if (workerThreadDelegate.isInitialized()) {
            workerThread.interrupt()
            workerThread.quitCompat()
        }
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) {
            return "no frames"
        }
        if (plan.retryCount < 0) {
            return "negative retryCount=${plan.retryCount}"
        }
        if (plan.frames.any { it.hex.isBlank() }) {
            return "blank frame"
        }
        if (plan.sendMode !in SUPPORTED_SEND_MODES) {
            return "sendMode=${plan.sendMode} requires a custom runtime"
        }
        if (plan.responseMode !in SUPPORTED_RESPONSE_MODES) {
            return "responseMode=${plan.responseMode} requires a custom runtime"
        }
        return null
    }

    private fun sendPlan(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
        generation: Long
    ) {
        // For example, retryCount 2 sends the full frame list three times in order.
        repeat(plan.retryCount + 1) { attempt ->
            for (step in plan.frames) {
                // The check and the send happen under one lock, so a cancel cannot fall between
                // them.
                val sent = synchronized(lifecycleLock) {
                    if (!shutdown.get() && generation == executionGeneration.get()) {
                        sendHex(portResolver(step.portRole), step.hex)
                        true
                    } else {
                        false
                    }
                }
                if (!sent) {
                    return
                }
                if (step.delayAfterMs > 0) {
                    try {
                        Thread.sleep(step.delayAfterMs)
                    } catch (e: InterruptedException) {
                        // Restoring the flag makes any later sleep in this plan throw at once, so
                        // the remaining delays are skipped.
                        Thread.currentThread().interrupt()
                        BoardLog.e(TAG, "Interrupted after business-polling frame attempt=${attempt}, frame=${step.hex}")
                    }
                }
            }
        }
    }

    private companion object {
        const val TAG = "BusinessPollingCommandRuntime"

        /**
         * Checked by unsupportedReason; a plan with any other mode is rejected as UNSUPPORTED.
         */
        val SUPPORTED_SEND_MODES = setOf(
            SendMode.DIRECT,
            SendMode.DIRECT_SEQUENCE,
            SendMode.REPEATED,
            SendMode.QUEUED_POLLING,
            SendMode.PORT_SELECTED,
            SendMode.RAW_ASCII,
            SendMode.ADDRESSED
        )
        val SUPPORTED_RESPONSE_MODES = setOf(
            ResponseMode.NONE,
            ResponseMode.POLL_UNTIL_COMPLETE,
            ResponseMode.STREAM_STATE
        )
    }
}

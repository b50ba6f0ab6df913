/*
 * Validates command plans and sends their frames through FrameSender, either at once on the
 * caller's thread or on a worker thread that starts the first time a plan has per-frame delays or
 * retries. submit rejects plans after shutdown, plans that buildCommand flags and plans with an
 * unresolvable port. It captures a generation number that sendFrames rechecks under lifecycleLock
 * before every frame, so flush and shutdown cancel queued and running plans by bumping it.
 * shutdown takes effect only once and stops the worker thread only if it was ever created.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class BusinessPollingCommandRuntime : SendPort {
    /**
     * The delegate is kept so flush and shutdown can test isInitialized without creating the
     * thread or handler.
     */
    private val workerThreadDelegate = lazy {
        CommandThread("business-polling-command-runtime").apply {
            start()
        }
    }
    private val workerThread by workerThreadDelegate
    private val workerHandlerDelegate = lazy {
        CommandHandler(workerThread.looper)
    }
    private val workerHandler by workerHandlerDelegate
    private val shutdown = AtomicBoolean(false)
    /**
     * Bumped by flush and shutdown; a send whose captured generation differs stops before its next
     * frame.
     */
    private val executionGeneration = AtomicLong(0L)
    /**
     * Guards frame sends, generation bumps and the shutdown flag together, so no frame of an
     * earlier generation goes out once flush or shutdown has returned.
     */
    private val lifecycleLock = Any()

    override fun flush() {
        synchronized(lifecycleLock) {
            executionGeneration.incrementAndGet()
            if (workerHandlerDelegate.isInitialized()) {
                workerHandler.flush(null)
            }
        }
    }

    /**
     * Returns a reason string when this runtime cannot run the plan, or null when it can; for
     * example retryCount -2 yields "negative retryCount=-2".
     */
    override fun buildCommand(plan: CommandPlan): String? {
        if (!plan.hasFrames) return "no frames"
        if (plan.retryCount < 0) return "negative retryCount=${plan.retryCount}"
        if (plan.frames.any { it.hex.isBlank() }) return "blank frame"
        if (plan.sendMode !in SUPPORTED_SEND_MODES) {
            return "sendMode=${plan.sendMode} requires a custom runtime"
        }
        if (plan.responseMode !in SUPPORTED_RESPONSE_MODES) {
            return "responseMode=${plan.responseMode} requires a custom runtime"
        }
        return null
    }

    override fun submit(portResolver: (ScreenKind) -> String?, plan: CommandPlan): SendStatus {
        if (shutdown.get()) return SendStatus.START_FAILED
        val reason = buildCommand(plan)
        if (reason != null) {
            Logger2.error(TAG, "Unsupported business-polling command plan: $reason")
            return SendStatus.UNSUPPORTED
        }
        // Finds the role of the first frame whose port resolves to null or blank; the whole plan
        // is then refused before any frame is sent.
        val missingPort = plan.frames.firstNotNullOfOrNull { frame ->
            frame.portRole.takeIf { portResolver(it).isNullOrBlank() }
        }
        if (missingPort != null) {
            Logger2.debug(TAG, "Business-polling command start failed: missing port for role=$missingPort")
            return SendStatus.START_FAILED
        }
        // Read before taking the lock; if flush runs in between, sendFrames sees a newer
        // generation and sends nothing.
        val generation = executionGeneration.get()
        val accepted = synchronized(lifecycleLock) {
            if (shutdown.get()) {
                false
            } else if (plan.frames.none { it.delayAfterMs > 0 } && plan.retryCount <= 0) {
                // Runs inline while this thread holds lifecycleLock; Java monitors are reentrant,
                // so the per-frame synchronized blocks in sendFrames still enter.
                sendFrames(portResolver, plan, generation)
                true
            } else {
                // Plans with delays or retries run on the worker thread instead of the caller.
                workerHandler.post { sendFrames(portResolver, plan, generation) }
            }
        }
        return if (accepted) SendStatus.SENT else SendStatus.START_FAILED
    }

    private fun sendFrames(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
        generation: Long,
    ) {
        // Makes retryCount + 1 passes over all frames in order; retryCount 2 sends each frame
        // three times.
        for (attempt in 0..plan.retryCount) {
            for (frame in plan.frames) {
                val sent = synchronized(lifecycleLock) {
                    if (shutdown.get() || generation != executionGeneration.get()) {
                        false
                    } else {
                        // The port is resolved again here, at send time, rather than reusing the
                        // result of submit's check.
                        FrameSender.send(portResolver(frame.portRole), frame.hex)
                        true
                    }
                }
                // A failed check ends the whole plan, including any remaining retry passes.
                if (!sent) return
                if (frame.delayAfterMs > 0) {
                    try {
                        Thread.sleep(frame.delayAfterMs)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag and goes on to the next frame; later sleeps
                        // in this plan then throw at once.
                        Thread.currentThread().interrupt()
                        Logger2.error(TAG, "Interrupted after business-polling frame attempt=$attempt, frame=${frame.hex}")
                    }
                }
            }
        }
    }

    override fun shutdown() {
        synchronized(lifecycleLock) {
            // Only the first call proceeds; later calls return at once.
            if (!shutdown.compareAndSet(false, true)) return
            executionGeneration.incrementAndGet()
            if (workerHandlerDelegate.isInitialized()) {
                workerHandler.flush(null)
            }
        }
        // Runs after lifecycleLock is released; a worker task waiting on the lock then sees
        // shutdown set and sends nothing.
        if (workerThreadDelegate.isInitialized()) {
            workerThread.stop()
            releaseWorkerThread(workerThread)
        }
    }

    private companion object {
        const val TAG = "BusinessPollingCommandRuntime"

        /**
         * A plan whose sendMode or responseMode is outside these sets makes submit return
         * UNSUPPORTED.
         */
        val SUPPORTED_SEND_MODES = setOf(
            TransmissionMode.DIRECT,
            TransmissionMode.DIRECT_SEQUENCE,
            TransmissionMode.REPEATED,
            TransmissionMode.QUEUED_POLLING,
            TransmissionMode.PORT_SELECTED,
            TransmissionMode.RAW_ASCII,
            TransmissionMode.ADDRESSED,
        )

        val SUPPORTED_RESPONSE_MODES = setOf(
            StreamAckType.NONE,
            StreamAckType.POLL_UNTIL_COMPLETE,
            StreamAckType.STREAM_STATE,
        )
    }
}

/*
 * Sends a plan's frames through FrameSender in one of two ways. Plans without delays or retries go
 * out inline on the caller's thread. Other plans run as a task on a lazily started thread, and
 * that task passes its status to a stored completion that sendSuspend hands out. A generation
 * number, checked under executionLock before every frame, lets flush stop both queued and running
 * sends.
 */
package unnamed

import java.util.concurrent.atomic.AtomicLong

class CommandRuntime : SendPort {

    /**
     * Created and started on first access; in this class only the sequential path of submit
     * reaches it, through delayedHandler.
     */
    private val delayedThreadDelegate: Lazy<CommandThread> = lazy {
        CommandThread("main-board-command-runtime").apply { start() }
    }

    private val delayedHandlerDelegate: Lazy<CommandHandler2> = lazy {
        CommandHandler2(delayedThread.looper)
    }

    private val executionGeneration = AtomicLong(0L)
    private val executionLock = Object()

    /**
     * Holds the completion of the latest sequential run and stays set after that run ends, until
     * flush or another sequential submit replaces it.
     */
    @Volatile
    private var activeCompletion: SuspendableTask<SendStatus>? = null

    private val delayedThread: CommandThread
        get() = delayedThreadDelegate.value

    private val delayedHandler: CommandHandler2
        get() = delayedHandlerDelegate.value

    override suspend fun sendSuspend(): SendStatus {
        val completion = synchronized(executionLock) { activeCompletion }
            ?: return SendStatus.SENT

        return completion.execute() ?: SendStatus.SENT
    }

    override fun flush() {
        // Bumping the generation first makes any run fail at its next frame. Queued tasks are
        // removed only if the handler already exists, so flush never starts the thread.
        synchronized(executionLock) {
            executionGeneration.incrementAndGet()
            activeCompletion?.test(SendStatus.START_FAILED)
            activeCompletion = null

            if (delayedHandlerDelegate.isInitialized()) {
                delayedHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    /**
     * Returns null for a usable plan, else the reason of the first failing rule; a plan with no
     * frames and retryCount -1 reports only "no frames".
     */
    override fun buildCommand(plan: CommandPlan): String? {
        return when {
            !plan.hasFrames() -> "no frames"
            plan.retryCount < 0 -> "negative retryCount=${plan.retryCount}"
            plan.responseMode != StreamAckType.NONE -> "responseMode=${plan.responseMode} requires a stateful runtime"

            plan.sendMode != TransmissionMode.DIRECT &&
                plan.sendMode != TransmissionMode.DIRECT_SEQUENCE &&
                plan.sendMode != TransmissionMode.REPEATED ->
                "sendMode=${plan.sendMode} requires a custom runtime"

            plan.frames.any { it.portRole != ScreenKind.MAIN } ->
                "portRole=${plan.frames.first { it.portRole != ScreenKind.MAIN }.portRole} requires port routing"

            plan.frames.any { it.hex.isBlank() } -> "blank frame"
            else -> null
        }
    }

    override fun submit(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan
    ): SendStatus {
        val invalidPlanReason = buildCommand(plan)

        if (invalidPlanReason != null) {
            Logger2.error(TAG, "Unsupported command plan: $invalidPlanReason")
            return SendStatus.UNSUPPORTED
        }

        // Captured before posting, so a flush between submit and the task's start fails the task
        // at its first frame.
        val generation = executionGeneration.get()
        // Two frames with no delay and retryCount 0 go out inline and return their real status;
        // any delay or retry returns SENT without waiting for the frames.
        val requiresSequentialRun = plan.frames.any { it.delayAfterMs > 0L } || plan.retryCount > 0

        if (!requiresSequentialRun) {
            return sendFrames(portResolver, plan, generation)
        }

        val completion = CompletionFactory.create()

        synchronized(executionLock) {
            activeCompletion = completion
        }

        delayedHandler.post {
            val status = sendFrames(portResolver, plan, generation)

            completion.test(status)
        }

        return SendStatus.SENT
    }

    private fun sendFrames(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
        generation: Long
    ): SendStatus {
        // retryCount counts extra passes: a value of 2 sends the whole list three times, even when
        // every send succeeds.
        val attempts = plan.retryCount + 1

        for (attempt in 0 until attempts) {
            for (item in plan.frames) {
                // A flush in between invalidates the generation and stops the run.
                val sent = synchronized(executionLock) {
                    if (generation != executionGeneration.get()) {
                        return@synchronized null
                    }

                    // Holding the lock during the send makes a flush wait for this frame and then
                    // stop the run before the next one.
                    FrameSender.matches(
                        portResolver(item.portRole),
                        item.hex
                    )
                }

                // Null from a stale generation and false from the send both end the run with
                // START_FAILED, skipping the remaining frames and attempts.
                if (sent != true) {
                    return SendStatus.START_FAILED
                }

                // Sleeps outside the lock, so flush is not blocked during the pause; the delay
                // also follows the last frame of the last attempt.
                if (item.delayAfterMs > 0L) {
                    pauseBetweenFrames(
                        delayMs = item.delayAfterMs,
                        attempt = attempt,
                        frame = item.hex
                    )
                }
            }
        }

        return SendStatus.SENT
    }

    private fun pauseBetweenFrames(
        delayMs: Long,
        attempt: Int,
        frame: String
    ) {
        try {
            Thread.sleep(delayMs)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag and lets the run go on with the next frame instead of
            // aborting.
            Thread.currentThread().interrupt()
            Logger2.error(
                TAG,
                "Interrupted after frame attempt=$attempt, frame=$frame"
            )
        }
    }

    override fun shutdown() {
        // Flushing first fails the pending completion and drops queued tasks before the thread is
        // stopped.
        flush()

        if (delayedThreadDelegate.isInitialized()) {
            delayedThread.shutdownQuietly()
        }
    }

    private companion object {
        const val TAG = "BoardCommandRuntime"
    }
}

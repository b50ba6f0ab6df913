/*
 * Sends a CommandPlan's hex frames to a board port, either inline on the caller's thread or, if a
 * frame has a post-send delay or the plan retries, on a handler thread that is started only when
 * first needed. Each execute call first rejects plans that unsupportedReason flags, then records
 * the current generation. Each frame is sent under executionLock, and only while that generation
 * is unchanged, so cancelActive stops a running plan between frames by bumping the generation and
 * dropping queued work. Deferred runs report their result through activeCompletion, which
 * awaitCompletion waits on.
 */
package com.syravio.temon_mainboard.core

import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.sendHex
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred

class BoardCommandRuntime : BoardCommandExecutor {
    /**
     * The thread is created and started on first access, so plans with no delays or retries never
     * create it. The delegate is kept so shutdown can check isInitialized.
     */
    private val delayedThreadDelegate = lazy {
        CoroutineHandlerThread("main-board-command-runtime").also { it.start() }
    }
    private val delayedThread by delayedThreadDelegate
    /**
     * Kept as a delegate so cancelActive can skip clearing the queue without creating a handler.
     */
    private val delayedHandlerDelegate = lazy { CoroutineHandler(delayedThread.looper) }
    private val delayedHandler by delayedHandlerDelegate
    /**
     * Bumped by every cancel. A plan compares the value it captured at start against this value to
     * tell that it is stale.
     */
    private val executionGeneration = AtomicLong(0)
    private val executionLock = Any()
    /**
     * Completion of the latest deferred plan. Each deferred execute replaces it, and cancelActive
     * completes it and clears it.
     */
    @Volatile private var activeCompletion: CompletableDeferred<BoardCommandResult>? = null

    // Runs the send only while no cancel has happened since the plan started; null means stale.
    private inline fun sendIfCurrent(generation: Long, send: () -> Boolean): Boolean? = synchronized(executionLock) {
        // Holding the lock during send means cancelActive cannot change the generation while a
        // frame is going out.
        if (generation == executionGeneration.get()) send() else null
    }

    private fun sendPlan(
        port: String?,
        plan: CommandPlan,
        generation: Long,
    ): BoardCommandResult {
        // Example: retryCount 2 gives three passes, and each pass sends every frame in order.
        val attemptCount = plan.retryCount + 1
        repeat(attemptCount) { attempt ->
            plan.frames.forEach { send ->
                val success = sendIfCurrent(generation) {
                    port.sendHex(send.hex)
                }
                // A stale generation (null) and a failed send (false) both abort the remaining
                // frames and passes.
                if (success != true) return BoardCommandResult.START_FAILED
                if (send.delayAfterMs > 0) {
                    sleepAfterFrame(send.delayAfterMs, attempt, send.hex)
                }
            }
        }
        return BoardCommandResult.SENT
    }

    /**
     * Same loop as above, except that each frame's port is resolved from its portRole.
     */
    private fun sendPlan(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
        generation: Long,
    ): BoardCommandResult {
        val attemptCount = plan.retryCount + 1
        repeat(attemptCount) { attempt ->
            plan.frames.forEach { send ->
                val success = sendIfCurrent(generation) {
                    portResolver(send.portRole).sendHex(send.hex)
                }
                if (success != true) return BoardCommandResult.START_FAILED
                if (send.delayAfterMs > 0) {
                    sleepAfterFrame(send.delayAfterMs, attempt, send.hex)
                }
            }
        }
        return BoardCommandResult.SENT
    }

    /**
     * An interrupt ends the wait early, and the restored flag stays visible to the caller. Sending
     * then carries on.
     */
    private fun sleepAfterFrame(delayMs: Long, attempt: Int, frame: String) {
        try {
            Thread.sleep(delayMs)
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            BoardLog.e(TAG, "Interrupted after frame attempt=$attempt, frame=$frame")
        }
    }

    /**
     * Returns SENT at once when no deferred plan is pending. Otherwise it suspends until the plan
     * finishes or a cancel completes it with START_FAILED. The lock is released before await.
     */
    override suspend fun awaitCompletion(): BoardCommandResult =
        synchronized(executionLock) { activeCompletion }?.await() ?: BoardCommandResult.SENT

    override fun cancelActive() {
        synchronized(executionLock) {
            executionGeneration.incrementAndGet()
            activeCompletion?.complete(BoardCommandResult.START_FAILED)
            activeCompletion = null
            // Passing null removes every pending post, so queued plans never start.
            if (delayedHandlerDelegate.isInitialized()) delayedHandler.removeCallbacksAndMessages(null)
        }
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        unsupportedReason(plan)?.let {
            BoardLog.e(TAG, "Unsupported command plan: $it")
            return BoardCommandResult.UNSUPPORTED
        }
        // Captured before scheduling, so a cancel that comes before the posted work runs turns the
        // whole plan into a no-op.
        val generation = executionGeneration.get()

        val hasDelay = plan.frames.any { it.delayAfterMs > 0 }
        // A plan with no delay and no retry runs synchronously and returns the real send result.
        if (!hasDelay && plan.retryCount <= 0) return sendPlan(port, plan, generation)

        val completion = CompletableDeferred<BoardCommandResult>()
        synchronized(executionLock) { activeCompletion = completion }
        delayedHandler.post {
            val result = sendPlan(port, plan, generation)
            completion.complete(result)
        }
        // For deferred plans, SENT only means queued; the outcome comes from awaitCompletion.
        return BoardCommandResult.SENT
    }

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        unsupportedReason(plan)?.let {
            BoardLog.e(TAG, "Unsupported command plan: $it")
            return BoardCommandResult.UNSUPPORTED
        }
        val generation = executionGeneration.get()

        val hasDelay = plan.frames.any { it.delayAfterMs > 0 }
        if (!hasDelay && plan.retryCount <= 0) return sendPlan(portResolver, plan, generation)

        val completion = CompletableDeferred<BoardCommandResult>()
        synchronized(executionLock) { activeCompletion = completion }
        delayedHandler.post {
            val result = sendPlan(portResolver, plan, generation)
            completion.complete(result)
        }
        return BoardCommandResult.SENT
    }

    override fun shutdown() {
        cancelActive()
        // Checking isInitialized avoids creating and starting a thread just to quit it.
        if (delayedThreadDelegate.isInitialized()) delayedThread.quitCompat()
    }

    /**
     * Returns null for a runnable plan, or else the first failing check in this order. Example: a
     * plan with a non-NONE responseMode reports that, even if a frame is blank.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "no frames"
        if (plan.retryCount < 0) return "negative retryCount=${plan.retryCount}"
        if (plan.responseMode != ResponseMode.NONE) {
            return "responseMode=${plan.responseMode} requires a stateful runtime"
        }
        if (plan.sendMode != SendMode.DIRECT && plan.sendMode != SendMode.DIRECT_SEQUENCE &&
            plan.sendMode != SendMode.REPEATED
        ) {
            return "sendMode=${plan.sendMode} requires a custom runtime"
        }
        // Only MAIN frames pass, and this applies to the resolver-based execute too.
        plan.frames.firstOrNull { it.portRole != PortRole.MAIN }?.let { frame ->
            return "portRole=${frame.portRole} requires port routing"
        }
        if (plan.frames.any { it.hex.isBlank() }) return "blank frame"
        return null
    }

    private companion object {
        const val TAG = "BoardCommandRuntime"
    }
}

/*
 * Runs board commands for the SK918/SK808 board on a single lazily started worker thread, choosing
 * between two paths. Plans without a handshake send mode or ACK response are replayed frame by
 * frame with retries, and their outcome is exposed through activeCompletion. Handshake plans send
 * a reset frame and a key frame, then wait on the main port for a key ack before sending the
 * salted open frame. The commandRunning flag admits one command at a time, and lifecycleLock
 * serializes every frame send with shutdown. Bumping directGeneration makes queued direct sends
 * stale after a cancel or shutdown.
 */
package com.syravio.temon_mainboard.boards.sk918_sk808.protocol

import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.boards.sk918.protocol.Sk918CommandBuilder
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BoardCommandRuntime
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.RuntimeCommandGuard
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.quitCompat
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.HexCodec
import com.syravio.temon_mainboard.runtime.sendHex
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class Sk918Sk808CommandRuntime : BoardCommandExecutor {
    private val directRuntime = BoardCommandRuntime()
    /**
     * Kept as a Lazy, not a `by lazy` property, so shutdown can call isInitialized and avoid
     * starting a thread only to stop it.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("sk918-sk808-command-runtime").also { it.start() }
    }
    private val workerThread: CoroutineHandlerThread
        get() = workerThreadDelegate.value
    private val workerHandlerDelegate = lazy {
        CoroutineHandler(workerThread.looper)
    }
    private val workerHandler: CoroutineHandler
        get() = workerHandlerDelegate.value
    /**
     * Set by whichever path accepts a command and cleared when it ends, so a second execute during
     * a running command returns COMMAND_RUNNING.
     */
    private val commandRunning = AtomicBoolean(false)
    private val shutdown = AtomicBoolean(false)
    /**
     * Each direct command captures this value when queued; cancelActive and shutdown increment it,
     * so frames still queued from an older command are refused.
     */
    private val directGeneration = AtomicLong(0)

    @Volatile
    private var activeCompletion: CompletableDeferred<BoardCommandResult>? = null

    private val lifecycleLock = Any()

    /**
     * Holds the handshake's finish function while a key wait is active, so cancel and shutdown can
     * end that wait.
     */
    internal var activeCancellation: (() -> Unit)? = null

    override fun shutdown() {
        // The compare-and-set makes a second shutdown call return at once, and the cancellation
        // hook is taken and cleared under the same lock that sendIfActive holds.
        val cancellation = synchronized(lifecycleLock) {
            if (!shutdown.compareAndSet(false, true)) {
                return
            }
            val activeCancellation = activeCancellation
            this.activeCancellation = null
            activeCancellation
        }
        // Invoked outside the lock; for a handshake this is finish, which removes the listener and
        // the timeout.
        cancellation?.invoke()
        directGeneration.incrementAndGet()
        directRuntime.shutdown()
        // A direct command dropped from the queue below never completes on its own.
        activeCompletion?.complete(BoardCommandResult.START_FAILED)
        if (workerHandlerDelegate.isInitialized()) {
            // Drops every queued post, including pending reset/key sends, ack handling and the
            // key-ack timeout.
            workerHandler.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            // Interrupting wakes a worker that is sleeping in sleepAfterFrame.
            workerThread.interrupt()
            workerThread.quitCompat()
        }
        commandRunning.set(false)
    }

    override fun cancelActive() {
        // Unlike shutdown, this leaves the runtime usable; complete is a no-op if the direct
        // command already finished.
        directRuntime.cancelActive()
        directGeneration.incrementAndGet()
        activeCompletion?.complete(BoardCommandResult.START_FAILED)
        val cancellation = synchronized(lifecycleLock) { activeCancellation }
        cancellation?.invoke()
    }

    override suspend fun awaitCompletion(): BoardCommandResult {
        // With no direct command ever started, SENT is returned at once.
        return activeCompletion?.await() ?: BoardCommandResult.SENT
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        // Plans with neither handshake send mode nor ACK response are judged by the generic
        // runtime's rules.
        if (!requiresSk808HandshakeRuntime(plan)) {
            return directRuntime.unsupportedReason(plan)
        }
        if (!plan.isSupported) {
            return "no frames"
        }
        // Checks run in order and the first failure is returned, e.g. a 2-frame plan gets the
        // frame-count message even if its send mode is also wrong.
        if (plan.frames.size != 3) {
            return "SK808 vend requires reset, key handshake, and salted open frames"
        }
        plan.frames.firstOrNull { it.portRole != PortRole.MAIN }?.let { frame ->
            return "portRole=${frame.portRole} requires custom routing"
        }
        if (plan.frames.any { it.hex.isBlank() }) {
            return "blank frame"
        }
        if (Sk918CommandBuilder.commandCode(plan.frames[0].hex) != "06") {
            return "first frame is not reset command"
        }
        // The key parsed from the second frame is needed to check that the third frame is salted
        // with it.
        val key = Sk918CommandBuilder.sk808Key(plan.frames[1].hex)
            ?: return "second frame is not key handshake command"
        if (!Sk918CommandBuilder.isValidSk808Open(plan.frames[2].hex, key)) {
            return "third frame is not a valid key-salted open command"
        }
        if (plan.timeoutMs <= 0L) {
            return "invalid timeoutMs=${plan.timeoutMs}"
        }
        if (plan.sendMode != SendMode.HANDSHAKE_THEN_COMMAND) {
            return "sendMode=${plan.sendMode} requires a custom runtime"
        }
        if (plan.responseMode != ResponseMode.ACK) {
            return "responseMode=${plan.responseMode} requires a custom runtime"
        }
        return null
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        // Only the MAIN role resolves to the given port; every other role resolves to null.
        return execute({ if (it == PortRole.MAIN) port else null }, plan)
    }

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        if (shutdown.get()) {
            return BoardCommandResult.START_FAILED
        }
        val unsupportedReason = unsupportedReason(plan)
        if (unsupportedReason != null) {
            BoardLog.e("Sk918Sk808CommandRuntime", "Unsupported SK918 SK808 command plan: $unsupportedReason")
            return BoardCommandResult.UNSUPPORTED
        }
        if (!requiresSk808HandshakeRuntime(plan)) {
            return executeDirectPlanWithGuard(portResolver, plan)
        }

        // The handshake listens and sends only on the main port.
        val mainPort = portResolver(PortRole.MAIN)
        if (mainPort.isNullOrBlank()) {
            BoardLog.e("Sk918Sk808CommandRuntime", "Unsupported SK918 SK808 command plan: missing main port")
            return BoardCommandResult.UNSUPPORTED
        }

        if (!commandRunning.compareAndSet(false, true)) {
            BoardLog.d("Sk918Sk808CommandRuntime", "SK918 SK808 command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }

        // Reset and key frames go out first; the open frame follows once the key ack arrives.
        val resetFrame = plan.frames[0]
        val keyFrame = plan.frames[1].hex
        val openFrame = plan.frames[2].hex
        val completed = AtomicBoolean(false)
        var listener: BoardSerialFacade.OnDataReceivedListener? = null
        var timeoutRunnable: Runnable? = null
        // Idempotent through the completed flag, so the ack handler, the timeout, a failed send
        // and cancellation can all call it and only the first call cleans up and releases
        // commandRunning.
        fun finish() {
            if (!completed.compareAndSet(false, true)) {
                return
            }
            listener?.let(BoardSerialFacade::removeOnDataReceived)
            timeoutRunnable?.let(workerHandler::removeCallbacks)
            synchronized(lifecycleLock) { activeCancellation = null }
            commandRunning.set(false)
        }

        fun sendIfActive(
            port: String,
            hex: String,
        ): Boolean {
            // Holding lifecycleLock while sending means no frame goes out after shutdown has set
            // its flag under the same lock.
            synchronized(lifecycleLock) {
                if (completed.get() || shutdown.get()) {
                    return false
                }
                if (!sendHex(port, hex)) {
                    BoardLog.e("Sk918Sk808CommandRuntime", "SK918 SK808 frame send failed")
                    finish()
                    return false
                }
                return true
            }
        }

        // Created before the frames are sent but scheduled only after the key frame, so the reset
        // frame's delay does not count toward timeoutMs.
        timeoutRunnable = Runnable {
            BoardLog.e("Sk918Sk808CommandRuntime", "SK918 SK808 command timeout waiting for key ack")
            finish()
        }
        listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(
                portPath: String?,
                data: ByteArray?,
                length: Int,
            ) {
                // Responses from other ports, empty reads and data arriving after completion are
                // ignored.
                if (portPath != mainPort || data == null || length <= 0 || completed.get()) {
                    return
                }
                val hexResponse = try {
                    HexCodec.encode(data, 0, length)
                } catch (e: Exception) {
                    BoardLog.e("Sk918Sk808CommandRuntime", "SK918 SK808 encode response failed: ${e.message}", e)
                    return
                }
                // Ack handling is posted to the worker, so it runs after the reset/key post has
                // finished and the timeout has been scheduled; finish can then remove that
                // timeout.
                workerHandler.post {
                    if (completed.get()) {
                        return@post
                    }
                    // A non-ack response is ignored and the wait goes on until an ack or the
                    // timeout.
                    if (Sk918CommandBuilder.isSk808KeyAck(hexResponse)) {
                        // finish runs even if this send fails; sendIfActive has already called it
                        // then, and the second call does nothing.
                        sendIfActive(mainPort, openFrame)
                        finish()
                    }
                }
            }
        }

        val keyWaitStarted = RuntimeCommandGuard.start(
            "Sk918Sk808CommandRuntime",
            commandRunning,
            {
                // Undoes what the block below may have registered; the handler is checked first so
                // this does not start the worker thread.
                listener?.let(BoardSerialFacade::removeOnDataReceived)
                if (workerHandlerDelegate.isInitialized()) {
                    timeoutRunnable?.let(workerHandler::removeCallbacks)
                }
                synchronized(lifecycleLock) { activeCancellation = null }
            },
        ) {
            synchronized(lifecycleLock) {
                if (shutdown.get()) {
                    throw IllegalStateException("runtime is shut down")
                }
                activeCancellation = ::finish
                // Registered before the reset and key frames are posted, so an ack that arrives
                // quickly is not missed.
                BoardSerialFacade.onDataReceived(listener)
                val posted = workerHandler.post {
                    if (shutdown.get()) {
                        return@post
                    }
                    if (!sendIfActive(mainPort, resetFrame.hex)) {
                        return@post
                    }
                    if (resetFrame.delayAfterMs > 0L) {
                        // Runs on the worker thread, which holds up the key frame and any other
                        // queued work on that thread for the delay.
                        sleepAfterFrame(resetFrame.delayAfterMs)
                    }
                    if (shutdown.get()) {
                        return@post
                    }
                    if (!sendIfActive(mainPort, keyFrame)) {
                        return@post
                    }
                    // timeoutMs is positive here because unsupportedReason rejects other values.
                    workerHandler.postDelayed(timeoutRunnable!!, plan.timeoutMs)
                }
                if (!posted) {
                    throw IllegalStateException("failed to post SK918 SK808 command")
                }
            }
        }
        return keyWaitStarted
    }

    private fun requiresSk808HandshakeRuntime(plan: CommandPlan): Boolean {
        // Either flag routes the plan to the handshake checks, so a plan with only one of them set
        // is rejected there as needing a custom runtime.
        return plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND ||
            plan.responseMode == ResponseMode.ACK
    }

    private fun executeDirectPlanWithGuard(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        if (!commandRunning.compareAndSet(false, true)) {
            BoardLog.d("Sk918Sk808CommandRuntime", "SK918 SK808 command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }

        val completion = CompletableDeferred<BoardCommandResult>()
        // Published before posting so awaitCompletion and cancelActive can reach this command as
        // soon as it is queued.
        activeCompletion = completion
        val generation = directGeneration.get()
        val result = RuntimeCommandGuard.start(
            "Sk918Sk808CommandRuntime",
            commandRunning,
            {},
        ) {
            synchronized(lifecycleLock) {
                if (shutdown.get()) {
                    throw IllegalStateException("runtime is shut down")
                }
                val posted = workerHandler.post {
                    try {
                        completion.complete(sendDirectPlan(portResolver, plan, generation))
                    } finally {
                        // The worker releases the flag after the plan finishes, whatever its
                        // outcome.
                        commandRunning.set(false)
                    }
                }
                if (!posted) {
                    throw IllegalStateException("failed to post direct command")
                }
            }
        }
        if (result != BoardCommandResult.SENT) {
            // Completing with a non-SENT result keeps awaitCompletion from waiting on a command
            // that was never queued.
            completion.complete(result)
        }
        return result
    }

    private fun sleepAfterFrame(delayAfterMs: Long) {
        try {
            Thread.sleep(delayAfterMs)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so later code on the worker can still see that shutdown
            // interrupted it.
            Thread.currentThread().interrupt()
            BoardLog.e("Sk918Sk808CommandRuntime", "Interrupted after SK918 SK808 reset frame")
        }
    }

    private fun sendDirectPlan(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
        generation: Long,
    ): BoardCommandResult {
        // The whole frame list is resent once per attempt, e.g. retryCount=2 with 2 frames sends 6
        // frames unless one fails.
        repeat(plan.retryCount + 1) {
            plan.frames.forEach { frame ->
                val sent = sendDirectIfActive(generation) {
                    sendHex(portResolver(frame.portRole), frame.hex)
                }
                // Both a failed send (false) and a stale or shut-down command (null) end the plan
                // with START_FAILED.
                if (sent != true) {
                    return BoardCommandResult.START_FAILED
                }
                if (frame.delayAfterMs > 0L) {
                    sleepAfterFrame(frame.delayAfterMs)
                }
            }
        }
        return BoardCommandResult.SENT
    }

    private inline fun sendDirectIfActive(
        generation: Long,
        send: () -> Boolean,
    ): Boolean? {
        // Returning null rather than false lets callers tell a skipped send from one that failed;
        // the send itself runs while holding the lock.
        synchronized(lifecycleLock) {
            if (shutdown.get() || generation != directGeneration.get()) {
                return null
            }
            return send()
        }
    }
}

/*
 * Runs command plans over serial ports on one lazily started worker thread, by one of two paths.
 * Plans using neither the handshake send mode nor the ACK response mode go to executeDirect. That
 * path posts a job that writes every frame and reports through activeCompletion, which sendSuspend
 * awaits. Handshake plans must pass buildCommand's checks. submit then registers a serial listener
 * and posts runHandshake, which sends the reset and key frames and arms a timeout; the listener
 * sends the salted open frame on the first type-two reply. commandRunning admits one command at a
 * time, and flush and shutdown cancel work through directGeneration, activeCompletion and
 * activeCancellation.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred

class ProtocolRuntime : SendPort {
    private val directRuntime = CommandRuntime()
    /**
     * Created and started on first access, so a runtime that never queues work never spawns the
     * thread; shutdown checks isInitialized so it does not start the thread just to stop it.
     */
    private val workerThreadDelegate = lazy {
        CommandThread("sk918-sk808-command-runtime").apply { start() }
    }
    /**
     * Bound to the worker thread's looper, so touching the handler also starts the thread.
     */
    private val workerHandlerDelegate = lazy {
        CommandHandler(workerThread.looper)
    }

    private val workerThread: CommandThread by workerThreadDelegate
    private val workerHandler: CommandHandler by workerHandlerDelegate
    private val commandRunning = AtomicBoolean(false)
    private val shutdown = AtomicBoolean(false)
    /**
     * Bumped by flush and shutdown. A direct job captures the value when it is submitted and stops
     * once it differs: for example it captures 3, flush makes it 4, and the next frame returns
     * START_FAILED.
     */
    private val directGeneration = AtomicLong(0L)
    private val lifecycleLock = Any()
    @Volatile
    private var activeCompletion: CompletableDeferred<SendStatus>? = null
    /**
     * Guarded by lifecycleLock; holds the finish closure of the running handshake command so
     * flush, shutdown or a failed send can end it.
     */
    private var activeCancellation: (() -> Unit)? = null

    override suspend fun sendSuspend(): SendStatus {
        // If no direct command has started, there is nothing to wait for and SENT returns at once.
        return activeCompletion?.await() ?: SendStatus.SENT
    }

    override fun flush() {
        directRuntime.flush()
        directGeneration.incrementAndGet()
        activeCompletion?.complete(SendStatus.START_FAILED)
        // Read under the lock but invoked after releasing it, so listener and callback removal run
        // outside the lock.
        val cancellation = synchronized(lifecycleLock) { activeCancellation }
        cancellation?.invoke()
    }

    /**
     * Returns null when the plan is runnable and a reason otherwise. A handshake plan needs
     * exactly three MAIN frames (reset code 06, a key frame whose type-two value parses, and an
     * open frame verified against that key), a positive timeout, and both handshake modes.
     */
    override fun buildCommand(plan: CommandPlan): String? {
        // isHandshakeCommand uses OR, so a plan with only one of the two modes comes here and is
        // then rejected by the mode checks below.
        if (!isHandshakeCommand(plan)) {
            return directRuntime.buildCommand(plan)
        }

        if (!plan.hasFrames()) {
            return "no frames"
        }
        if (plan.frames.size != 3) {
            return "SK808 vend requires reset, key handshake, and salted open frames"
        }
        if (plan.frames.any { it.portRole != ScreenKind.MAIN }) {
            return "portRole=${plan.frames.first { it.portRole != ScreenKind.MAIN }.portRole} requires custom routing"
        }
        if (plan.frames.any { it.hex.isBlank() }) {
            return "blank frame"
        }
        if (Sk808Codec.getCommandCode(plan.frames[0].hex) != "06") {
            return "first frame is not reset command"
        }

        val expectedKey = Sk808Codec.parseTypeTwoValue(plan.frames[1].hex)
            ?: return "second frame is not key handshake command"
        if (!Sk808Codec.verifyWithKey(plan.frames[2].hex, expectedKey)) {
            return "third frame is not a valid key-salted open command"
        }
        if (plan.timeoutMs <= 0L) {
            return "invalid timeoutMs=${plan.timeoutMs}"
        }
        if (plan.sendMode != TransmissionMode.HANDSHAKE_THEN_COMMAND) {
            return "sendMode=${plan.sendMode} requires a custom runtime"
        }
        if (plan.responseMode != StreamAckType.ACK) {
            return "responseMode=${plan.responseMode} requires a custom runtime"
        }
        return null
    }

    override fun submit(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
    ): SendStatus {
        if (shutdown.get()) {
            return SendStatus.START_FAILED
        }

        // Used purely as a validator here: any non-null reason yields UNSUPPORTED before the
        // running flag is touched.
        val unsupportedReason = buildCommand(plan)
        if (unsupportedReason != null) {
            Logger.warn(TAG, "Unsupported SK918 SK808 command plan: $unsupportedReason")
            return SendStatus.UNSUPPORTED
        }
        if (!isHandshakeCommand(plan)) {
            return executeDirect(portResolver, plan)
        }

        val mainPort = portResolver(ScreenKind.MAIN)
        if (mainPort.isNullOrBlank()) {
            Logger.warn(TAG, "Unsupported SK918 SK808 command plan: missing main port")
            return SendStatus.UNSUPPORTED
        }
        // Claims the single command slot; in this path finish releases it.
        if (!commandRunning.compareAndSet(false, true)) {
            Logger.debug(TAG, "SK918 SK808 command rejected: command already running")
            return SendStatus.COMMAND_RUNNING
        }

        val reset = plan.frames[0]
        val keyResponse = plan.frames[1].hex
        val saltedOpen = plan.frames[2].hex
        // listener and timeoutRunnable are vars declared first so each closure can refer to the
        // other.
        var listener: SerialBridge.DataListener? = null
        val completed = AtomicBoolean(false)
        var timeoutRunnable: Runnable? = null
        timeoutRunnable = Runnable {
            Logger.warn(TAG, "SK918 SK808 command timeout waiting for key ack")
            finish(completed, listener, timeoutRunnable)
        }
        listener = object : SerialBridge.DataListener {
            override fun onDataReceived(port: String?, data: ByteArray?, len: Int) {
                // Ignores other ports, empty reads and data arriving after the command completed.
                if (port != mainPort || data == null || len <= 0 || completed.get()) {
                    return
                }
                val responseHex = try {
                    HexUtils.bytesToHex(data, 0, len)
                } catch (t: Exception) {
                    Logger.error(TAG, "SK918 SK808 encode response failed: ${t.message}", t)
                    return
                }
                // The key ack arrives as a type-two frame; only then the salted open frame is sent.
                workerHandler.post(Runnable {
                    // Checked again on the worker thread because the timeout or a cancellation may
                    // have finished the command between post and run.
                    if (completed.get() || !Sk808Codec.isTypeTwoFrame(responseHex)) {
                        return@Runnable
                    }
                    trySend(completed, mainPort, saltedOpen)
                    finish(completed, listener, timeoutRunnable)
                })
            }
        }

        return CommandRunner.runCommand(
            TAG,
            commandRunning,
            cleanup = {
                SerialBridge.removeListener(listener)
                if (workerHandlerDelegate.isInitialized()) {
                    // Guarded so cleanup never starts the worker thread just to remove a callback.
                    workerHandler.removeCallbacks(timeoutRunnable)
                }
                synchronized(lifecycleLock) { activeCancellation = null }
            },
            enqueue = {
                synchronized(lifecycleLock) {
                    // Checked under the same lock shutdown uses, so shutdown either sees the
                    // cancellation stored here or this check throws.
                    check(!shutdown.get()) { "runtime is shut down" }
                    activeCancellation = {
                        finish(completed, listener, timeoutRunnable)
                    }
                    // Attached before the handshake is posted so a reply to the key frame cannot
                    // arrive unheard.
                    SerialBridge.addListener(listener)
                    check(
                        workerHandler.post(
                            Runnable {
                                runHandshake(
                                    reset = reset,
                                    keyResponse = keyResponse,
                                    timeoutRunnable = timeoutRunnable,
                                    plan = plan,
                                    completed = completed,
                                    port = mainPort,
                                )
                            },
                        ),
                    ) { "failed to post SK918 SK808 command" }
                }
            },
        )
    }

    override fun shutdown() {
        val cancellation: (() -> Unit)?
        synchronized(lifecycleLock) {
            // Only the first call proceeds; repeated shutdowns return here.
            if (!shutdown.compareAndSet(false, true)) {
                return
            }
            cancellation = activeCancellation
            activeCancellation = null
        }
        cancellation?.invoke()
        directGeneration.incrementAndGet()
        directRuntime.shutdown()
        if (workerHandlerDelegate.isInitialized()) {
            workerHandler.release(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThread.quit()
            workerThread.isSettled()
        }
        commandRunning.set(false)
    }

    private fun executeDirect(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
    ): SendStatus {
        if (!commandRunning.compareAndSet(false, true)) {
            Logger.debug(TAG, "SK918 SK808 command rejected: command already running")
            return SendStatus.COMMAND_RUNNING
        }
        val completion = CompletableDeferred<SendStatus>()
        activeCompletion = completion
        // Captured before posting, so a flush between now and the job's first frame still stops
        // it.
        val generation = directGeneration.get()
        val result = CommandRunner.runCommand(
            TAG,
            commandRunning,
            cleanup = {},
            enqueue = {
                synchronized(lifecycleLock) {
                    check(!shutdown.get()) { "runtime is shut down" }
                    check(
                        workerHandler.post(
                            Runnable {
                                try {
                                    completion.complete(sendPlanFramesLocked(portResolver, plan, generation))
                                } finally {
                                    // The direct path frees the slot inside the job rather than
                                    // through finish.
                                    commandRunning.set(false)
                                }
                            },
                        ),
                    ) { "failed to post direct command" }
                }
            },
        )
        // Any non-SENT result completes the deferred here, because the posted job that would
        // complete it did not run.
        if (result != SendStatus.SENT) {
            completion.complete(result)
        }
        return result
    }

    private fun isHandshakeCommand(plan: CommandPlan): Boolean {
        return plan.sendMode == TransmissionMode.HANDSHAKE_THEN_COMMAND ||
            plan.responseMode == StreamAckType.ACK
    }

    private fun sendPlanFramesLocked(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
        generation: Long,
    ): SendStatus {
        // For example, retryCount 2 with three frames writes nine frames, the whole list in order
        // three times.
        val iterations = plan.retryCount + 1
        repeat(iterations) {
            for (frame in plan.frames) {
                // The check and the write share the lock so flush or shutdown cannot slip between
                // them; the return inside the inline lambda exits the whole function.
                val sent = synchronized(lifecycleLock) {
                    if (shutdown.get() || generation != directGeneration.get()) {
                        return SendStatus.START_FAILED
                    }
                    FrameSender.send(portResolver(frame.portRole), frame.hex)
                }
                if (!sent) {
                    return SendStatus.START_FAILED
                }
                // The delay runs outside the lock so flush and shutdown are not blocked while
                // waiting.
                if (frame.delayAfterMs > 0) {
                    sleepAfterReset(frame.delayAfterMs)
                }
            }
        }
        return SendStatus.SENT
    }

    // Sends the reset and key handshake frames, then arms the ack timeout.
    private fun runHandshake(
        reset: FrameToSend,
        keyResponse: String,
        timeoutRunnable: Runnable?,
        plan: CommandPlan,
        completed: AtomicBoolean,
        port: String,
    ) {
        // shutdown set this flag together with taking this command's cancellation, so nothing else
        // is cleaned up here.
        if (shutdown.get()) {
            return
        }
        if (!trySend(completed, port, reset.hex)) {
            // Only this command's own cancellation: once it completed, another command may own it.
            synchronized(lifecycleLock) { activeCancellation.takeIf { !completed.get() } }?.invoke()
            return
        }
        if (reset.delayAfterMs > 0) {
            sleepAfterReset(reset.delayAfterMs)
        }
        if (shutdown.get()) {
            return
        }
        if (!trySend(completed, port, keyResponse)) {
            synchronized(lifecycleLock) { activeCancellation.takeIf { !completed.get() } }?.invoke()
            return
        }
        // Armed only after both frames went out; the reply listener or a cancellation removes it
        // through finish.
        workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)
    }

    /**
     * Returns false without writing once the command is completed or the runtime shut down, so no
     * frame follows finish.
     */
    private fun trySend(completed: AtomicBoolean, port: String, frame: String): Boolean {
        return synchronized(lifecycleLock) {
            if (completed.get() || shutdown.get()) {
                return@synchronized false
            }
            FrameSender.send(port, frame)
        }
    }

    private fun finish(
        completed: AtomicBoolean,
        listener: SerialBridge.DataListener?,
        timeoutRunnable: Runnable?,
    ) {
        // compareAndSet lets only the first of the reply, timeout, flush, shutdown or failed send
        // do the cleanup.
        if (!completed.compareAndSet(false, true)) {
            return
        }
        listener?.let(SerialBridge::removeListener)
        timeoutRunnable?.let(workerHandler::removeCallbacks)
        synchronized(lifecycleLock) { activeCancellation = null }
        // The slot is released last, after the listener and timeout are gone.
        commandRunning.set(false)
    }

    private fun sleepAfterReset(delayMs: Long) {
        try {
            Thread.sleep(delayMs)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag for the worker thread; the caller then continues with
            // the next frame.
            Thread.currentThread().interrupt()
            Logger.warn(TAG, "Interrupted after SK918 SK808 reset frame")
        }
    }

    companion object {
        private const val TAG = "Sk918Sk808CommandRuntime"
    }
}

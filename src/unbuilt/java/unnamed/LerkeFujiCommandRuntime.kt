/*
 * Runs vend commands over a port in one of two ways. Plans that send directly with no reply go to
 * an inner CommandRuntime. Queued polling plans are validated by buildCommand and then driven on a
 * worker thread that starts lazily. For a polled plan, execute claims a single running slot,
 * registers a port listener, sends the vend frame, re-sends a query every POLL_INTERVAL_MS and
 * arms a timeout. The first matching non-running status or the timeout ends the command through
 * one finish routine, which flush and shutdown reach through activeCancellation, read and written
 * only under lifecycleLock.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

internal class LerkeFujiCommandRuntime(
    private val protocol: VendFrameProcessor? = null,
) : SendPort {

    private val directRuntime = CommandRuntime()
    /**
     * Claimed by a compare-and-set in execute so at most one polled command runs at a time;
     * cleared by finish and by shutdown.
     */
    private val commandRunning = AtomicBoolean(false)
    private val shutdown = AtomicBoolean(false)
    private val lifecycleLock = Any()
    /**
     * The finish routine of the polled command in progress, or null; flush and shutdown invoke it
     * to end that command early.
     */
    private var activeCancellation: (() -> Unit)? = null
    /**
     * The thread starts only when workerHandler is first used; shutdown and the cancellation check
     * isInitialized, so tearing down never starts it.
     */
    private val workerThreadDelegate = lazy {
        WorkerThread("lerke-fuji-command-runtime").apply { start() }
    }
    private val workerHandlerDelegate = lazy { WorkerHandler(workerThread.looper) }
    private val workerThread: WorkerThread by workerThreadDelegate
    private val workerHandler: WorkerHandler by workerHandlerDelegate

    /**
     * Flushes the direct runtime, then ends any polled command; the routine is read under the lock
     * but invoked after the lock is released.
     */
    override fun flush() {
        directRuntime.flush()
        synchronized(lifecycleLock) {
            activeCancellation
        }?.invoke()
    }

    /**
     * Returns null when the plan can run, otherwise a reason. Checks run in order, so a plan with
     * two frames reports the frame count even if its role is also wrong. Queued plans need one
     * valid MAIN frame with the vend command byte, a positive timeout, QUEUED_POLLING and
     * POLL_UNTIL_COMPLETE.
     */
    override fun buildCommand(plan: CommandPlan): String? {
        if (isDirectVendPlan(plan)) {
            return directRuntime.buildCommand(plan)
        }
        when {
            !plan.hasFrames() -> return "no frames"
            plan.frames.size != 1 -> return "Lerke Fuji vend requires exactly one frame"
            plan.frames.first().portRole != PortRole.MAIN ->
                return "portRole=${plan.frames.first().portRole} requires custom routing"
            plan.frames.first().hex.isBlank() -> return "blank frame"
        }
        val frameBytes = VendFrameCodec.parseHex(plan.frames.first().hex)
        if (frameBytes == null || !VendFrameCodec.isValidFrame(plan.frames.first().hex)) {
            return "invalid Lerke Fuji frame"
        }
        // byte 2 of a frame holds the command code
        return when {
            frameBytes[2] != VEND_COMMAND ->
                "command=${frameBytes[2]} is not a vend/query frame"
            plan.timeoutMs <= 0 -> "invalid timeoutMs=${plan.timeoutMs}"
            plan.sendMode != SendMode.QUEUED_POLLING ->
                "sendMode=${plan.sendMode} requires a custom runtime"
            plan.responseMode != ResponseMode.POLL_UNTIL_COMPLETE ->
                "responseMode=${plan.responseMode} requires a custom runtime"
            else -> null
        }
    }

    /**
     * Polled plans are validated and need a main port before the running slot is claimed, so a
     * rejected plan never leaves commandRunning set.
     */
    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): VendStatus {
        if (shutdown.get()) return VendStatus.START_FAILED
        if (isDirectVendPlan(plan)) {
            val mainPort = portResolver(PortRole.MAIN)
            if (mainPort.isNullOrBlank()) {
                AppLog.error(TAG, "Unsupported Lerke Fuji query plan: missing main port")
                return VendStatus.UNSUPPORTED
            }

            return directRuntime.execute(portResolver, plan)
        }

        val validationError = buildCommand(plan)
        if (validationError != null) {
            AppLog.error(TAG, "Unsupported Lerke Fuji command plan: $validationError")
            return VendStatus.UNSUPPORTED
        }

        val port = portResolver(PortRole.MAIN)
        if (port.isNullOrBlank()) {
            AppLog.error(TAG, "Unsupported Lerke Fuji command plan: missing main port")
            return VendStatus.UNSUPPORTED
        }
        if (!commandRunning.compareAndSet(false, true)) {
            AppLog.error(TAG, "Lerke Fuji command rejected: command already running")
            return VendStatus.COMMAND_RUNNING
        }

        val vendFrame = plan.frames.first().hex
        val completed = AtomicBoolean(false)
        var listener: PortReader.DataListener? = null
        var timeoutRunnable: Runnable? = null
        var queryRunnable: Runnable? = null
        // byte 1 of a frame holds its sequence number
        var frameSequence = VendFrameCodec.parseHex(vendFrame)?.getOrNull(1) ?: 1
        // A null channel means status replies from any channel are accepted.
        val activeChannelNo = parseChannelNo(vendFrame)

        // Cycles through 1..MAX_SEQUENCE: 7 becomes 8 and 255 wraps to 1.
        fun nextFrameSequence(): Int {
            frameSequence = (frameSequence % MAX_SEQUENCE) + 1
            return frameSequence
        }

        // Checking the flags and writing under lifecycleLock means no frame goes out after
        // shutdown has set its flag under the same lock; false stops the polling loop.
        fun sendQuery(port: String, frame: String): Boolean {
            return synchronized(lifecycleLock) {
                if (completed.get() || shutdown.get()) {
                    return@synchronized false
                }
                PortWriter.send(port, frame)
                true
            }
        }

        // The compare-and-set makes this run once per command, whether reached from a matching
        // reply, the timeout, flush or shutdown; listener and pending runnables are removed before
        // the running slot is freed.
        fun finish() {
            if (!completed.compareAndSet(false, true)) return
            listener?.let(PortReader::removeListener)
            timeoutRunnable?.let(workerHandler::removeCallbacks)
            queryRunnable?.let(workerHandler::removeCallbacks)
            synchronized(lifecycleLock) {
                activeCancellation = null
            }
            commandRunning.set(false)
        }

        listener = object : PortReader.DataListener {
            override fun onDataReceived(sourcePort: String?, data: ByteArray?, size: Int) {
                // Ignores other ports, empty reads and anything after completion; bytes become hex
                // in the callback and are parsed on the worker thread.
                if (sourcePort != port || data == null || size <= 0 || completed.get()) return
                val hexData = try {
                    HexUtils.toHex(data, 0, size)
                } catch (e: Exception) {
                    AppLog.error(TAG, "Lerke Fuji encode response failed: ${e.message}", e)
                    return
                }
                workerHandler.post {
                    if (completed.get() || shutdown.get()) return@post
                    val status = FrameParser.parseStatus(hexData)
                    if (matchesActiveChannel(status, activeChannelNo)) {
                        finish()
                    }
                }
            }
        }

        // Ends the command after plan.timeoutMs even when no result has arrived.
        timeoutRunnable = Runnable {
            AppLog.error(TAG, "Lerke Fuji command timeout waiting for vend result")
            finish()
        }
        queryRunnable = Runnable {
            if (completed.get() || shutdown.get()) return@Runnable
            // With a protocol the query comes from the vend frame without advancing the sequence;
            // otherwise the codec builds it with the next sequence number, and the vend frame
            // itself is the last fallback.
            val query = protocol?.parseVendFrame(vendFrame)
                ?: VendFrameCodec.decodeFrame(vendFrame, nextFrameSequence())
                ?: vendFrame
            // The runnable reposts itself only after a successful send, so completion or shutdown
            // stops the loop.
            if (sendQuery(port, query)) {
                workerHandler.postDelayed(queryRunnable, POLL_INTERVAL_MS)
            }
        }

        // Handed to CommandRunner; unlike finish it leaves completed and commandRunning untouched,
        // and it touches the handler only if it already exists.
        val cancellation = {
            PortReader.removeListener(listener)
            if (workerHandlerDelegate.isInitialized()) {
                workerHandlerDelegate.value.removeCallbacks(timeoutRunnable)
                workerHandlerDelegate.value.removeCallbacks(queryRunnable)
            }
            synchronized(lifecycleLock) {
                activeCancellation = null
            }
        }

        return CommandRunner.runCommand(
            tag = TAG,
            commandRunning = commandRunning,
            cancellation = cancellation,
            action = {
                synchronized(lifecycleLock) {
                    // Fails the action if shutdown took the lock first, so no listener or timer is
                    // set up on a stopped runtime.
                    check(!shutdown.get()) { "runtime is shut down" }
                    // Published before the listener is added, so from here on flush or shutdown
                    // can end this command.
                    activeCancellation = ::finish
                    PortReader.addListener(listener)
                    // send the vend frame first, then poll with queries until a result or the timeout
                    check(
                        workerHandler.post {
                            if (!completed.get() && !shutdown.get() && sendQuery(port, vendFrame)) {
                                workerHandler.postDelayed(queryRunnable, POLL_INTERVAL_MS)
                            }
                        } && workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)
                    ) {
                        "failed to schedule Lerke Fuji command"
                    }
                }
            },
        )
    }

    /**
     * Only the first call passes the compare-and-set; the active routine is taken and cleared
     * under the lock, run outside it, and then the queue is emptied and the worker thread is quit
     * and awaited.
     */
    override fun shutdown() {
        val active = synchronized(lifecycleLock) {
            if (!shutdown.compareAndSet(false, true)) return
            activeCancellation.also {
                activeCancellation = null
            }
        }
        active?.invoke()
        directRuntime.shutdown()
        if (workerHandlerDelegate.isInitialized()) {
            workerHandlerDelegate.value.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThreadDelegate.value.quit()
            workerThreadDelegate.value.awaitQuit()
        }
        commandRunning.set(false)
    }

    /**
     * Direct means DIRECT send mode, no response, and a valid MAIN first frame with the vend
     * command byte; anything else faces buildCommand's stricter checks.
     */
    private fun isDirectVendPlan(plan: CommandPlan): Boolean {
        val frame = plan.frames.firstOrNull() ?: return false
        val frameBytes = VendFrameCodec.parseHex(frame.hex) ?: return false
        return plan.sendMode == SendMode.DIRECT &&
                plan.responseMode == ResponseMode.NONE &&
                frame.portRole == PortRole.MAIN &&
                VendFrameCodec.isValidFrame(frame.hex) &&
                frameBytes[2] == VEND_COMMAND
    }

    // byte 3 of a frame holds the channel number
    private fun parseChannelNo(vendFrame: String): Int? {
        // A byte outside 1..255, such as 0, yields null.
        return VendFrameCodec.parseHex(vendFrame)
            ?.getOrNull(3)
            ?.takeIf { it in VALID_CHANNEL }
    }

    /**
     * A null status or one still reporting RUNNING_RESULT never matches. Otherwise, with active
     * channel 3, a status on channel 5 is ignored, while one on channel 3 or with no channel ends
     * the command.
     */
    fun matchesActiveChannel(status: DeviceInfo?, activeChannelNo: Int?): Boolean {
        if (status == null || status.protocolCode == RUNNING_RESULT) {
            return false
        }
        return activeChannelNo == null ||
            status.channelNo == null ||
            status.channelNo == activeChannelNo
    }

    private companion object {
        private const val TAG = "LerkeFujiCommandRuntime"
        private val VALID_CHANNEL = 1..0xFF
        private const val VEND_COMMAND = 0x06
        private const val MAX_SEQUENCE = 0xFF
        /**
         * Gap between successive polling queries.
         */
        private const val POLL_INTERVAL_MS = 100L
        private const val RUNNING_RESULT = 0
    }
}

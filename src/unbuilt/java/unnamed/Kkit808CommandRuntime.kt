/*
 * Runs vend and configuration command plans for one serial controller board on the main port, and
 * passes any other plan to a plain command runtime. A vend is a state machine held in local
 * variables and closures inside submit. A retry runnable sends the frame for the current phase,
 * and a serial listener advances the phase when a matching reply arrives. All of this runs on one
 * lazily started worker thread. Configuration plans follow a simpler loop that sends each frame in
 * turn until its reply matches. The lifecycle lock, the shutdown flag and activeCancellation let
 * flush and shutdown end whichever command is active.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves only plans that are configuration or handshake-then-ACK vend plans, and passes every
 * other plan to directRuntime. One session state in protocol allows at most one command at a time.
 */
class Kkit808CommandRuntime(
    private val protocol: Frame7Protocol
) : BaseSerialRuntime {

    /**
     * Timeouts are the delays before the retry runnable fires again and resends, so each one is a
     * per-attempt wait and not a total. The whole vend is also bounded by plan.timeoutMs.
     */
    private companion object {
        private const val TAG = "Kkit808CommandRuntime"

        private const val POLL_RESPONSE_TIMEOUT_MS = 550L
        private const val ACK_RESPONSE_TIMEOUT_MS = 850L
        private const val KEY_RESPONSE_TIMEOUT_MS = 750L
        private const val OPEN_RESPONSE_TIMEOUT_MS = 850L
        private const val RESULT_POLL_INTERVAL_MS = 300L
        private const val RESULT_RESPONSE_TIMEOUT_MS = 850L
        private const val FINAL_IDLE_RESPONSE_TIMEOUT_MS = 850L
        private const val STATUS_SETTLE_DELAY_MS = 300L
        private const val SUCCESSFUL_STEP_DELAY_MS = 50L
        private const val SERIAL_REOPEN_DELAY_MS = 100L
        private const val CONFIG_RESPONSE_TIMEOUT_MS = 550L
        private const val CONFIG_FRAME_DELAY_MS = 50L

        /**
         * Phases of the vend state machine, in order: the first status poll, then an ACK when a
         * result is already pending, then the key (encrypted variant only), then open, then
         * polling for the result, then the ACK for that result, then a final poll until the board
         * is idle again.
         */
        private const val PHASE_WAIT_IDLE = 0
        private const val PHASE_WAIT_PREFLIGHT_ACK = 1
        private const val PHASE_WAIT_KEY_ACK = 2
        private const val PHASE_WAIT_OPEN_ACK = 3
        private const val PHASE_WAIT_RESULT = 4
        private const val PHASE_WAIT_RESULT_ACK = 5
        private const val PHASE_WAIT_FINAL_IDLE = 6
    }

    /**
     * Holds the cancel closure of the running vend or configuration command, or null. It is read
     * and written only under lifecycleLock, and finish clears it only when it still holds that
     * command's own closure.
     */
    private var activeCancellation: (() -> Unit)? = null
    private val directRuntime = CommandRuntime()
    /**
     * The thread and handler start on first use. This lets finish and shutdown check
     * isInitialized, so they never start a thread just to cancel work on it.
     */
    private val workerThreadDelegate = lazy { CommandThread("kkit808-command-runtime").apply { start() } }
    private val workerHandlerDelegate = lazy { CommandHandler2(workerThread.looper()) }
    /**
     * Serializes serial writes, port reopens, listener registration and activeCancellation against
     * shutdown. A frame can therefore never be written once shutdown has been set.
     */
    private val lifecycleLock = Any()
    private val shutdown = AtomicBoolean(false)

    private val workerHandler: CommandHandler2
        get() = workerHandlerDelegate.value

    private val workerThread: CommandThread
        get() = workerThreadDelegate.value

    /**
     * Returns null when the plan is supported, or a reason why not. The checks run in a fixed
     * order: configuration plans are tested first, non-vend plans go to directRuntime, and vend
     * plans then pass the main-port, frame-structure, timeout and mode checks.
     */
    override fun buildCommand(plan: CommandPlan): String? {
        if (isConfigurationPlan(plan)) return validateConfiguration(plan)
        if (!isVendPlan(plan)) return directRuntime.buildCommand(plan)
        // The variant name is lowercased into the message, for example "vend start requires a
        // supported plain plan".
        if (!plan.hasFrames) return "vend start requires a supported ${protocol.variant.name.lowercase()} plan"
        if (plan.frames.any { it.portRole != ScreenKind.MAIN || it.hex.isBlank() }) {
            return "vend start only supports non-empty main-port frames"
        }
        // The frame count, hex lengths, command codes and matching addresses depend on whether the
        // protocol uses the encrypted key handshake.
        val structureError = when (protocol.variant) {
            KeyVariant.ENCRYPTED -> validateEncryptedVend(plan)
            KeyVariant.PLAIN -> validatePlainVend(plan)
        }
        if (structureError != null) return structureError
        // A timeout of zero or below would post timeoutRunnable with no delay and end the vend at
        // once, so it is rejected here.
        if (plan.timeoutMs <= 0L) return "invalid timeoutMs=${plan.timeoutMs}"
        if (plan.sendMode != TransmissionMode.HANDSHAKE_THEN_COMMAND ||
            plan.responseMode != StreamAckType.ACK
        ) return "vend plan requires handshake send mode and ACK response mode"
        return null
    }

    /**
     * Only configuration plans get their own callback path here, and onComplete fires exactly
     * once: right away on early failure, or later from the configuration finish. Every other plan
     * goes to the interface's default.
     */
    override fun submitWithCallback(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
        onComplete: ((SendStatus) -> Unit)?
    ): SendStatus {
        if (!isConfigurationPlan(plan)) return super.submitWithCallback(portResolver, plan, onComplete)
        if (shutdown.get()) return SendStatus.START_FAILED.also { onComplete?.invoke(it) }
        val error = buildCommand(plan)
        if (error != null) {
            Logger2.log(TAG, "Unsupported Kkit808 configuration plan: $error")
            return SendStatus.UNSUPPORTED.also { onComplete?.invoke(it) }
        }
        return startConfiguration(portResolver, plan, onComplete)
    }

    /**
     * Shared entry for all plans. After validation it sends configuration plans to
     * startConfiguration and other non-vend plans to directRuntime, and runs vend plans itself.
     */
    override fun submit(portResolver: (ScreenKind) -> String?, plan: CommandPlan): SendStatus {
        if (shutdown.get()) return SendStatus.START_FAILED
        val error = buildCommand(plan)
        if (error != null) {
            Logger2.log(TAG, "Unsupported Kkit808 command plan: $error")
            return SendStatus.UNSUPPORTED
        }
        if (isConfigurationPlan(plan)) return startConfiguration(portResolver, plan, null)
        if (!isVendPlan(plan)) {
            // A direct command is refused while a vend or configuration holds the session, so the
            // two cannot interleave on the same port.
            return if (protocol.sessionState.isCommandActive()) SendStatus.COMMAND_RUNNING else directRuntime.submit(portResolver, plan)
        }
        val mainPort = portResolver(ScreenKind.MAIN)
        if (mainPort.isNullOrBlank()) return SendStatus.START_FAILED
        // This claims the session before any listener or runnable exists. Each early return below
        // must therefore reset the session, or later commands would keep getting COMMAND_RUNNING.
        if (!protocol.sessionState.tryStartCommand()) return SendStatus.COMMAND_RUNNING

        // These fixed indexes rely on buildCommand having checked the order: poll at 0 and ACK at
        // 1, then key and open at 2 and 3 for the encrypted variant, or open at 2 for the plain
        // one.
        val pollFrame = plan.frames[0].hex
        val ackFrame = plan.frames[1].hex
        val target: ControllerFrameCodec.ChannelTarget
        val keyFrame: String?
        val openFrame: String
        when (protocol.variant) {
            KeyVariant.ENCRYPTED -> {
                keyFrame = plan.frames[2].hex
                openFrame = plan.frames[3].hex
                val key = ControllerFrameCodec.parseKey(keyFrame)
                // The secured open frame can only be read with the key parsed from the key frame.
                // If either parse fails, the target is null and the plan is refused.
                val openTarget = key?.let { ControllerFrameCodec.parseSecureOpen(openFrame, it.toInt()) }
                if (openTarget == null) {
                    protocol.sessionState.reset()
                    return SendStatus.UNSUPPORTED
                }
                target = openTarget
            }
            KeyVariant.PLAIN -> {
                keyFrame = null
                openFrame = plan.frames[2].hex
                val openTarget = ControllerFrameCodec.parseChannelTarget(openFrame)
                if (openTarget == null) {
                    protocol.sessionState.reset()
                    return SendStatus.UNSUPPORTED
                }
                target = openTarget
            }
        }

        // completed is the single end-of-command latch. The phase and the per-phase counters are
        // read and written only inside runnables that run on the worker handler, so they need no
        // lock.
        val completed = AtomicBoolean(false)
        var phase = PHASE_WAIT_IDLE
        var pollAttempts = 0
        var preflightAckAttempts = 0
        var keyAttempts = 0
        var openAttempts = 0
        var resultAttempts = 0
        var ackAttempts = 0
        var finalIdleAttempts = 0
        var listener: SerialBridge2.DataListener? = null
        lateinit var retryRunnable: Runnable
        lateinit var timeoutRunnable: Runnable
        lateinit var cancelCommand: () -> Unit

        // Idempotent teardown: the compareAndSet lets only the first caller run, whether that is a
        // timeout, a retry limit, a cancel or success. It removes the listener, cancels both
        // runnables, releases the session and clears activeCancellation. A message means failure,
        // and it is logged and published as a vend result.
        fun finish(message: String? = null, success: Boolean = false) {
            if (!completed.compareAndSet(false, true)) return
            listener?.let { SerialBridge2.removeListener(it) }
            if (workerHandlerDelegate.isInitialized()) {
                workerHandlerDelegate.value.cancel(retryRunnable)
                workerHandlerDelegate.value.cancel(timeoutRunnable)
            }
            // The success flag goes to the session reset, so a vend that reached final idle is
            // released differently from one that failed.
            protocol.sessionState.reset(success)
            synchronized(lifecycleLock) {
                if (activeCancellation === cancelCommand) activeCancellation = null
            }
            if (message != null) {
                Logger2.log(TAG, message)
                reportVendFailure(target, message)
            }
        }

        // Writes only while the command is live and the runtime is not shut down, checked under
        // the lock. A false return lets callers skip arming the next retry.
        fun send(frame: String): Boolean = synchronized(lifecycleLock) {
            if (!completed.get() && !shutdown.get()) {
                SerialFrameSender.send(mainPort, frame)
                true
            } else {
                false
            }
        }

        // Cancelling before posting keeps at most one pending retryRunnable, even when a reply and
        // a timeout race.
        fun scheduleRetry(delay: Long) {
            workerHandler.cancel(retryRunnable)
            workerHandler.postDelayed(retryRunnable, delay)
        }

        // Sends the frame for the current phase and re-arms itself until a matching response arrives
        retryRunnable = Runnable {
            if (completed.get()) return@Runnable
            when (phase) {
                PHASE_WAIT_IDLE -> {
                    pollAttempts++
                    if (pollAttempts > 15) {
                        finish("Kkit808 status preflight retry limit reached")
                        return@Runnable
                    }
                    // On certain attempt numbers from the policy, the port is closed and reopened
                    // before sending. The attempt counter resets when its phase is entered again,
                    // so reopens can repeat on later passes.
                    if (pollAttempts in Kkit808ReopenPolicy.preflightReopenAttempts) reopenSerialPort(mainPort)
                    if (send(pollFrame)) {
                        scheduleRetry(POLL_RESPONSE_TIMEOUT_MS)
                    }
                }

                PHASE_WAIT_PREFLIGHT_ACK -> {
                    preflightAckAttempts++
                    if (preflightAckAttempts > 5) {
                        finish("Kkit808 preflight ACK retry limit reached")
                        return@Runnable
                    }
                    if (send(ackFrame)) {
                        scheduleRetry(ACK_RESPONSE_TIMEOUT_MS)
                    }
                }

                PHASE_WAIT_KEY_ACK -> {
                    keyAttempts++
                    if (keyAttempts > 5) {
                        finish("Kkit808 encrypted key handshake retry limit reached")
                        return@Runnable
                    }
                    // keyFrame is null only for the plain variant, which never enters this phase.
                    // If it were null here, nothing is sent and no retry is armed, so only
                    // timeoutRunnable would end the vend.
                    if (keyFrame != null && send(keyFrame)) {
                        scheduleRetry(KEY_RESPONSE_TIMEOUT_MS)
                    }
                }

                PHASE_WAIT_OPEN_ACK -> {
                    openAttempts++
                    if (openAttempts > 10) {
                        finish("Kkit808 open ACK retry limit reached")
                        return@Runnable
                    }
                    if (openAttempts in Kkit808ReopenPolicy.openReopenAttempts) reopenSerialPort(mainPort)
                    if (send(openFrame)) {
                        scheduleRetry(OPEN_RESPONSE_TIMEOUT_MS)
                    }
                }

                PHASE_WAIT_RESULT -> {
                    resultAttempts++
                    if (resultAttempts > 25) {
                        finish("Kkit808 result poll retry limit reached")
                        return@Runnable
                    }
                    if (resultAttempts in Kkit808ReopenPolicy.resultReopenAttempts) {
                        reopenSerialPort(mainPort)
                    }
                    if (send(pollFrame)) {
                        scheduleRetry(RESULT_RESPONSE_TIMEOUT_MS)
                    }
                }

                PHASE_WAIT_RESULT_ACK -> {
                    ackAttempts++
                    if (ackAttempts > 10) {
                        finish("Kkit808 result ACK retry limit reached")
                        return@Runnable
                    }
                    if (ackAttempts in Kkit808ReopenPolicy.ackReopenAttempts) {
                        reopenSerialPort(mainPort)
                    }
                    if (send(ackFrame)) {
                        scheduleRetry(ACK_RESPONSE_TIMEOUT_MS)
                    }
                }

                PHASE_WAIT_FINAL_IDLE -> {
                    finalIdleAttempts++
                    if (finalIdleAttempts > 10) {
                        finish("Kkit808 final idle retry limit reached")
                        return@Runnable
                    }
                    if (finalIdleAttempts in Kkit808ReopenPolicy.finalIdleReopenAttempts) reopenSerialPort(mainPort)
                    if (send(pollFrame)) {
                        scheduleRetry(FINAL_IDLE_RESPONSE_TIMEOUT_MS)
                    }
                }
            }
        }

        // Covers the whole vend, posted once at start with plan.timeoutMs. It reports the phase
        // number, for example phase=4 when it expires while polling for the result.
        timeoutRunnable = Runnable { finish("Kkit808 vend start timeout in phase=$phase") }
        cancelCommand = { finish("Kkit808 command cancelled because the main-board runtime was released") }
        // Each command has its own listener with a fresh FrameParser7. Bytes that belong to one
        // command are therefore never buffered into the next.
        listener = object : SerialBridge2.DataListener {
            private val decoder = FrameParser7()

            override fun onDataReceived(portName: String?, data: ByteArray?, length: Int) {
                // Data from other ports, empty reads and data that arrives after finish are
                // dropped before any hex conversion.
                if (portName != mainPort || data == null || length <= 0 || completed.get()) return
                val hexData = try {
                    HexUtils.toHex(data, 0, length)
                } catch (thrown: Exception) {
                    Logger2.error(TAG, "Kkit808 response encoding failed: ${thrown.message}", thrown)
                    return
                }
                // Decoding and phase handling move to the worker thread, so they never run at the
                // same time as retryRunnable. The second completed check covers a finish that
                // happened after this post was queued.
                workerHandler.post {
                    if (completed.get() || shutdown.get()) return@post
                    decoder.extractFrames(hexData).forEach { frame ->
                        when (phase) {
                            PHASE_WAIT_IDLE -> {
                                val status = ResponseParser.parsePollFrame(frame) ?: return@forEach
                                if (!ResponseParser.isAddressMatch(status.address, target.address)) return@forEach
                                // The pending resend is cancelled as soon as a reply from our
                                // board arrives. Each branch below then arms the next step itself.
                                workerHandler.cancel(retryRunnable)
                                // Poll states: 0 idle, 1 busy, 2 result pending acknowledgement
                                when (status.state) {
                                    0 -> {
                                        phase = when (protocol.variant) {
                                            KeyVariant.ENCRYPTED -> {
                                                keyAttempts = 0
                                                PHASE_WAIT_KEY_ACK
                                            }
                                            KeyVariant.PLAIN -> {
                                                openAttempts = 0
                                                PHASE_WAIT_OPEN_ACK
                                            }
                                        }
                                        // Runs at once on the worker thread, so the key or open
                                        // frame goes out with no extra delay after an idle status.
                                        retryRunnable.run()
                                    }
                                    1 -> {
                                        // A busy board is polled again after a short pause. Since
                                        // pollAttempts keeps counting, at most 15 polls are sent.
                                        scheduleRetry(STATUS_SETTLE_DELAY_MS)
                                    }
                                    2 -> {
                                        // A result left from an earlier vend must be acknowledged
                                        // before a new vend starts. Once the ACK is answered, the
                                        // flow goes back to the idle poll.
                                        phase = PHASE_WAIT_PREFLIGHT_ACK
                                        preflightAckAttempts = 0
                                        retryRunnable.run()
                                    }
                                }
                            }
                            PHASE_WAIT_PREFLIGHT_ACK -> {
                                if (!matchesAddress(frame, target.address)) return@forEach
                                workerHandler.cancel(retryRunnable)
                                // After the preflight ACK is answered, polling restarts.
                                // pollAttempts is not reset, so the earlier polls still count
                                // toward the 15-poll limit.
                                phase = PHASE_WAIT_IDLE
                                scheduleRetry(STATUS_SETTLE_DELAY_MS)
                            }
                            PHASE_WAIT_KEY_ACK -> {
                                val keyResponse = ResponseParser.parseKeyResponse(frame) ?: return@forEach
                                if (!ResponseParser.isAddressMatch(keyResponse.address, target.address)) return@forEach
                                workerHandler.cancel(retryRunnable)
                                phase = PHASE_WAIT_OPEN_ACK
                                openAttempts = 0
                                retryRunnable.run()
                            }
                            PHASE_WAIT_OPEN_ACK -> {
                                if (!ResponseParser.isValidKeyResponse(frame, target.address)) return@forEach
                                workerHandler.cancel(retryRunnable)
                                // Once the open is acknowledged, the session moves to its result
                                // phase. The first result poll follows after only 50 ms.
                                protocol.sessionState.enterResultPhase()
                                phase = PHASE_WAIT_RESULT
                                scheduleRetry(SUCCESSFUL_STEP_DELAY_MS)
                            }
                            PHASE_WAIT_RESULT -> {
                                val status = ResponseParser.parsePollFrame(frame) ?: return@forEach
                                if (!ResponseParser.isAddressMatch(status.address, target.address)) return@forEach
                                workerHandler.cancel(retryRunnable)
                                // Only a pending result for our motor index completes the vend. A
                                // pending result for another motor is ACKed, and polling goes on
                                // every 300 ms, still counting toward the 25-poll limit.
                                if (status.state == 2 && status.motorIndex == target.motorIndex) {
                                    protocol.sessionState.setCompletedResult(status.copy(address = target.address))
                                    phase = PHASE_WAIT_RESULT_ACK
                                    ackAttempts = 0
                                    retryRunnable.run()
                                } else if (status.state == 2) {
                                    if (!send(ackFrame)) return@forEach
                                    scheduleRetry(RESULT_POLL_INTERVAL_MS)
                                } else {
                                    scheduleRetry(RESULT_POLL_INTERVAL_MS)
                                }
                            }
                            PHASE_WAIT_RESULT_ACK -> {
                                if (!matchesAddress(frame, target.address)) return@forEach
                                workerHandler.cancel(retryRunnable)
                                // After the result ACK is answered, the session marks the stored
                                // result as ready. The runtime then polls until the board reports
                                // idle again.
                                protocol.sessionState.markResultReady()
                                phase = PHASE_WAIT_FINAL_IDLE
                                finalIdleAttempts = 0
                                scheduleRetry(SUCCESSFUL_STEP_DELAY_MS)
                            }
                            PHASE_WAIT_FINAL_IDLE -> {
                                val status = ResponseParser.parsePollFrame(frame) ?: return@forEach
                                if (!ResponseParser.isAddressMatch(status.address, target.address)) return@forEach
                                workerHandler.cancel(retryRunnable)
                                // Success is declared only when the board is back to idle. A
                                // result still pending is ACKed again, and any other state is
                                // polled again after 300 ms.
                                if (status.state == 0) {
                                    finish(success = true)
                                } else if (status.state == 2) {
                                    send(ackFrame)
                                    scheduleRetry(RESULT_POLL_INTERVAL_MS)
                                } else {
                                    scheduleRetry(RESULT_POLL_INTERVAL_MS)
                                }
                            }
                        }
                    }
                }
            }
        }

        // The active cancel, the listener and the first worker post are set up under the lock
        // after rechecking shutdown. A shutdown at the same moment therefore either sees
        // activeCancellation or makes this check fail. Any exception runs finish, which releases
        // the session.
        return try {
            synchronized(lifecycleLock) {
                check(!shutdown.get()) { "runtime is shut down" }
                activeCancellation = cancelCommand
                SerialBridge2.addListener(listener)
                check(workerHandler.post {
                    retryRunnable.run()
                    // The overall timeout is armed only after the first poll has been sent, on the
                    // worker thread.
                    workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)
                }) { "failed to schedule Kkit808 command" }
            }
            SendStatus.SENT
        } catch (thrown: Exception) {
            finish("Kkit808 vend start failed: ${thrown.message}")
            SendStatus.START_FAILED
        }
    }

    /**
     * Clears the direct runtime and cancels any active vend or configuration. The closure is
     * invoked outside the lock, because finish itself takes lifecycleLock.
     */
    override fun flush() {
        directRuntime.flush()
        val cancellation = synchronized(lifecycleLock) { activeCancellation }
        cancellation?.invoke()
    }

    /**
     * Runs only once. The first caller takes and clears activeCancellation under the lock, then
     * cancels that command. If no command is active, it resets the session instead, before
     * stopping directRuntime and any worker that was started.
     */
    override fun shutdown() {
        val cancellation = synchronized(lifecycleLock) {
            if (!shutdown.compareAndSet(false, true)) return
            activeCancellation.also { activeCancellation = null }
        }
        if (cancellation != null) cancellation() else protocol.sessionState.reset()
        directRuntime.shutdown()
        if (workerHandlerDelegate.isInitialized()) workerHandlerDelegate.value.stop(null)
        if (workerThreadDelegate.isInitialized()) workerThreadDelegate.value.shutdownNow()
    }

    /**
     * Decides whether a frame answers an ACK for the given board address. It is used for both the
     * preflight ACK and the result ACK.
     */
    private fun matchesAddress(frame: String, expectedAddress: Int): Boolean = ResponseParser.isValidOpenResponse(frame, expectedAddress)

    /**
     * Sends the configuration frames one by one, moving to the next only after a matching reply
     * arrives. It returns SENT once the first send is scheduled. onComplete later reports SENT
     * when every frame has matched, or START_FAILED on a retry limit, a cancel or a start error.
     */
    private fun startConfiguration(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
        onComplete: ((SendStatus) -> Unit)?
    ): SendStatus {
        val port = portResolver(ScreenKind.MAIN)
        if (port.isNullOrBlank()) return SendStatus.START_FAILED.also { onComplete?.invoke(it) }
        if (!protocol.sessionState.tryStartCommand()) return SendStatus.COMMAND_RUNNING.also { onComplete?.invoke(it) }
        val frames = plan.frames.mapTo(ArrayList(plan.frames.size)) { it.hex }
        // The non-null assertion depends on validateConfiguration having already rejected any
        // frame that parseConfigRequest cannot read.
        val requests = frames.map { ControllerFrameCodec.parseConfigRequest(it)!! }
        val completed = AtomicBoolean(false)
        var frameIndex = 0
        var attempts = 0
        var listener: SerialBridge2.DataListener? = null
        lateinit var retryRunnable: Runnable
        lateinit var cancelCommand: () -> Unit

        // Same single-shot teardown as the vend finish, with two differences: the session is
        // always reset without a success flag, and no vend failure event is published.
        fun finish(status: SendStatus, message: String? = null) {
            if (!completed.compareAndSet(false, true)) return
            listener?.let { SerialBridge2.removeListener(it) }
            if (workerHandlerDelegate.isInitialized()) {
                workerHandlerDelegate.value.cancel(retryRunnable)
            }
            protocol.sessionState.reset()
            synchronized(lifecycleLock) {
                if (activeCancellation === cancelCommand) activeCancellation = null
            }
            if (message != null) {
                Logger2.log(TAG, message)
            }
            onComplete?.invoke(status)
        }

        fun send(frame: String): Boolean = synchronized(lifecycleLock) {
            if (!completed.get() && !shutdown.get()) {
                SerialFrameSender.send(port, frame)
                true
            } else {
                false
            }
        }

        // Each run counts one attempt for the current frame and resends it. Up to 15 sends per
        // frame are allowed, with a 550 ms wait between them.
        retryRunnable = Runnable {
            if (completed.get()) return@Runnable
            attempts++
            if (attempts > 15) {
                finish(SendStatus.START_FAILED, "Kkit808 configuration retry limit reached at frame=${frameIndex + 1}")
                return@Runnable
            }
            if (attempts in Kkit808ReopenPolicy.configReopenAttempts) reopenSerialPort(port)
            // If the command is finished or shut down, no retry is armed, so the loop stops.
            if (!send(frames[frameIndex])) return@Runnable
            workerHandler.postDelayed(retryRunnable, CONFIG_RESPONSE_TIMEOUT_MS)
        }

        cancelCommand = { finish(SendStatus.START_FAILED, "Kkit808 configuration cancelled because the main-board runtime was released") }
        listener = object : SerialBridge2.DataListener {
            private val decoder = FrameParser7()
            override fun onDataReceived(portName: String?, data: ByteArray?, length: Int) {
                if (portName != port || data == null || length <= 0 || completed.get()) return
                val hexData = try { HexUtils.toHex(data, 0, length) } catch (thrown: Exception) {
                    Logger2.error(TAG, "Kkit808 configuration response encoding failed: ${thrown.message}", thrown)
                    return
                }
                workerHandler.post {
                    if (completed.get() || shutdown.get()) return@post
                    // Replies are matched only against the request for the current frame. A reply
                    // to an earlier frame that comes in late is ignored here.
                    val request = requests[frameIndex]
                    val matched = decoder.extractFrames(hexData)
                        .mapNotNull { ResponseParser.parseConfigurationResponse(it) }
                        .any { ResponseParser.isAddressMatch(it.address, request.address) && request.matches(it) }
                    if (!matched) return@post
                    workerHandler.cancel(retryRunnable)
                    frameIndex++
                    if (frameIndex >= frames.size) {
                        finish(SendStatus.SENT)
                        return@post
                    }
                    // Each frame gets its own attempt budget. The next frame goes out 50 ms after
                    // the current one matches.
                    attempts = 0
                    workerHandler.postDelayed(retryRunnable, CONFIG_FRAME_DELAY_MS)
                }
            }
        }
        return try {
            synchronized(lifecycleLock) {
                check(!shutdown.get()) { "runtime is shut down" }
                activeCancellation = cancelCommand
                SerialBridge2.addListener(listener)
                check(workerHandler.post(retryRunnable)) { "failed to schedule Kkit808 configuration" }
            }
            SendStatus.SENT
        } catch (thrown: Exception) {
            finish(SendStatus.START_FAILED, "Kkit808 configuration failed: ${thrown.message}")
            SendStatus.START_FAILED
        }
    }

    /**
     * A plan counts as configuration only when every frame parses as command 7. A mixed plan fails
     * this test and is then checked as a vend or direct plan.
     */
    private fun isConfigurationPlan(plan: CommandPlan): Boolean = plan.frames.isNotEmpty() && plan.frames.all { ControllerFrameCodec.parseCommand(it.hex) == 7 }

    /**
     * The checks run in order: non-empty, main port only, every frame parseable as a configuration
     * request, and a direct send mode.
     */
    private fun validateConfiguration(plan: CommandPlan): String? {
        if (!plan.hasFrames) return "configuration requires at least one frame"
        if (plan.frames.any { it.portRole != ScreenKind.MAIN || it.hex.isBlank() }) {
            return "configuration only supports non-empty main-port frames"
        }
        if (plan.frames.any { ControllerFrameCodec.parseConfigRequest(it.hex) == null }) return "invalid Kkit808 configuration frame"
        if (plan.sendMode != TransmissionMode.DIRECT && plan.sendMode != TransmissionMode.DIRECT_SEQUENCE) {
            return "configuration requires direct send mode"
        }
        return null
    }

    /**
     * Judged only by the modes, so a plan with these modes is treated as a vend no matter what its
     * frames hold.
     */
    private fun isVendPlan(plan: CommandPlan): Boolean =
        plan.sendMode == TransmissionMode.HANDSHAKE_THEN_COMMAND &&
        plan.responseMode == StreamAckType.ACK

    /**
     * The checks run in order: frame count, hex lengths, command codes, a parseable open target,
     * and then that the poll and ACK addresses equal the open target's address.
     */
    private fun validatePlainVend(plan: CommandPlan): String? {
        if (plan.frames.size != 3) return "plain vend start requires poll, ACK, and plain-open frames"
        val lengths = plan.frames.map { HexFrameParser.normalizeHex(it.hex)?.length }
        // The lengths are counted in hex characters after normalization, so 8 is a 4-byte frame
        // and 10 is a 5-byte frame. A frame that fails to normalize becomes null and fails the
        // comparison.
        if (lengths != listOf(8, 8, 10)) return "plain vend frames must be status, ACK, and plain-open frames"
        if (ControllerFrameCodec.parseCommand(plan.frames[0].hex) != 3 ||
            ControllerFrameCodec.parseCommand(plan.frames[1].hex) != 6 ||
            ControllerFrameCodec.parseCommand(plan.frames[2].hex) != 5
        ) return "plain vend frame order must be status, ACK, plain-open"
        val target = ControllerFrameCodec.parseChannelTarget(plan.frames[2].hex) ?: return "invalid plain open frame"
        val pollAddress = ControllerFrameCodec.parseAddress(plan.frames[0].hex)
        val ackAddress = ControllerFrameCodec.parseAddress(plan.frames[1].hex)
        if (pollAddress != target.address || ackAddress != target.address) return "vend frame addresses must match"
        return null
    }

    /**
     * Same checks as the plain vend, with a key frame at index 2. The secured open at index 3 can
     * only be read with the key parsed from that key frame.
     */
    private fun validateEncryptedVend(plan: CommandPlan): String? {
        if (plan.frames.size != 4) return "encrypted vend start requires poll, ACK, key, and secured-open frames"
        val lengths = plan.frames.map { HexFrameParser.normalizeHex(it.hex)?.length }
        if (lengths != listOf(8, 8, 10, 10)) return "encrypted vend frames must be status, ACK, key, and secured-open frames"
        if (ControllerFrameCodec.parseCommand(plan.frames[0].hex) != 3 ||
            ControllerFrameCodec.parseCommand(plan.frames[1].hex) != 6 ||
            ControllerFrameCodec.parseCommand(plan.frames[2].hex) != 2 ||
            ControllerFrameCodec.parseCommand(plan.frames[3].hex) != 5
        ) return "encrypted vend frame order must be status, ACK, key, secured-open"
        val key = ControllerFrameCodec.parseKey(plan.frames[2].hex) ?: return "invalid key handshake frame"
        val target = ControllerFrameCodec.parseSecureOpen(plan.frames[3].hex, key.toInt()) ?: return "invalid secured open frame"
        if (ControllerFrameCodec.parseAddress(plan.frames[0].hex) != target.address ||
            ControllerFrameCodec.parseAddress(plan.frames[1].hex) != target.address
        ) return "vend frame addresses must match"
        return null
    }

    /**
     * Publishes a failed vend result with the NO_ACK state for the targeted slot. It is called
     * only from the vend finish when a message is given.
     */
    private fun reportVendFailure(target: ControllerFrameCodec.ChannelTarget, message: String) {
        // 1-based slot number built from the board address and the motor index
        val slot = (target.address - 1) * 100 + target.motorIndex + 1
        val state = AckState.NO_ACK
        VendEventBus.publish(
            RuntimeEvent.VendResult(
                protocol.variant.code,
                slot.toString(),
                false,
                state.code,
                message,
                AckReport(state, protocolCode = protocol.variant.code, message = message)
            )
        )
    }

    /**
     * Closes and reopens the port at the protocol's baud rate, then waits 100 ms. Because this all
     * happens under lifecycleLock, a send or shutdown on another thread waits until it is done.
     */
    private fun reopenSerialPort(portName: String) {
        synchronized(lifecycleLock) {
            if (shutdown.get()) return
            try {
                SerialBridge2.closePort(portName)
                val status = SerialBridge2.openPort(portName, protocol.driverBaudRate)
                if (status != 0) {
                    Logger2.log(TAG, "Kkit808 serial reopen failed: port=$portName, status=$status")
                }
                // The sleep runs whatever the open status is, and it blocks the worker thread
                // because the retry runnable calls this method.
                Thread.sleep(SERIAL_REOPEN_DELAY_MS)
            } catch (thrown: Exception) {
                Logger2.error(TAG, "Kkit808 serial reopen failed: port=$portName, message=${thrown.message}", thrown)
            }
        }
    }
}

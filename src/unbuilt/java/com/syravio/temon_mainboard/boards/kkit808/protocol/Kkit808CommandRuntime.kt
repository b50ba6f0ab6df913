package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BoardCommandRuntime
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.quitCompat
import com.syravio.temon_mainboard.runtime.BoardRuntime
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.sendHex
import java.util.concurrent.atomic.AtomicBoolean

/** Runs Kkit808 vend-start handshakes and configuration frame sequences on the main serial port. */
internal class Kkit808CommandRuntime(
    private val protocol: Kkit808Protocol,
) : BoardCommandExecutor {
    private val directRuntime = BoardCommandRuntime()
    private val lifecycleLock = Any()
    private val shutdown = AtomicBoolean(false)
    private var activeCancellation: (() -> Unit)? = null
    /**
     * The worker thread and handler are created lazily on first use. Cleanup paths check
     * isInitialized so they never create them.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("Kkit808CommandRuntime").also { it.start() }
    }
    private val workerThread: CoroutineHandlerThread
        get() = workerThreadDelegate.value
    private val workerHandlerDelegate = lazy {
        CoroutineHandler(workerThread.looper)
    }
    private val workerHandler: CoroutineHandler
        get() = workerHandlerDelegate.value

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ port }, plan)

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        unsupportedReason(plan)?.let { reason ->
            BoardLog.e(TAG, "Unsupported Kkit808 command plan: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        // Configuration plans on this path have no result callback. The final outcome is only
        // logged.
        if (isConfigurationPlan(plan)) return executeConfiguration(portResolver, plan, null)
        if (!isVendStartPlan(plan)) {
            // Non-vend plans are refused while a vend or configuration command holds the session,
            // so their frames do not interleave.
            if (protocol.sessionState.isCommandActive) return BoardCommandResult.COMMAND_RUNNING
            return directRuntime.execute(portResolver, plan)
        }

        val port = portResolver(PortRole.MAIN)
        if (port.isNullOrBlank()) return BoardCommandResult.START_FAILED
        // From here on, every exit path must call finishCommand, otherwise later commands get
        // COMMAND_RUNNING.
        if (!protocol.sessionState.tryStartCommand()) return BoardCommandResult.COMMAND_RUNNING

        val pollFrame = plan.frames[0].hex
        val ackFrame = plan.frames[1].hex
        val keyHex: String?
        val openFrame: String
        val target: Kkit808CommandBuilder.ChannelTarget
        when (protocol.variant) {
            Kkit808Variant.ENCRYPTED -> {
                keyHex = plan.frames[2].hex
                openFrame = plan.frames[3].hex
                // unsupportedReason has already validated these frames. Even so, a null parse here
                // releases the session before returning.
                target = Kkit808CommandBuilder.handshakeKey(keyHex)?.let { key ->
                    Kkit808CommandBuilder.securedOpenTarget(openFrame, key)
                } ?: run {
                    val result = BoardCommandResult.UNSUPPORTED
                    protocol.sessionState.finishCommand()
                    return result
                }
            }
            Kkit808Variant.PLAIN -> {
                openFrame = plan.frames[2].hex
                target = Kkit808CommandBuilder.openTarget(openFrame) ?: run {
                    val result = BoardCommandResult.UNSUPPORTED
                    protocol.sessionState.finishCommand()
                    return result
                }
                keyHex = null
            }
        }
        val completed = AtomicBoolean(false)
        var phase = PHASE_WAIT_IDLE
        var pollAttempts = 0
        var preflightAckAttempts = 0
        var keyAttempts = 0
        var openAttempts = 0
        var resultAttempts = 0
        var ackAttempts = 0
        var finalIdleAttempts = 0
        var listener: BoardSerialFacade.OnDataReceivedListener? = null
        lateinit var retryRunnable: Runnable
        lateinit var timeoutRunnable: Runnable
        lateinit var cancelCommand: () -> Unit

        fun finish(failure: String? = null, boardAcknowledged: Boolean = false) {
            // Finish may be reached from the listener, the retry runnable, the timeout,
            // cancelActive, shutdown or the start-failure path. Only the first caller releases the
            // session and reports a failure; later calls do nothing.
            if (!completed.compareAndSet(false, true)) return
            listener?.let(BoardSerialFacade::removeOnDataReceived)
            // This avoids creating the lazy worker thread only to clear callbacks, for example
            // when start failed before the handler was created.
            if (workerHandlerDelegate.isInitialized()) {
                workerHandlerDelegate.value.removeCallbacks(retryRunnable)
                workerHandlerDelegate.value.removeCallbacks(timeoutRunnable)
            }
            protocol.sessionState.finishCommand(boardAcknowledged)
            synchronized(lifecycleLock) {
                // Clear the registration only if it still belongs to this command, so a newer
                // command's cancellation is never dropped.
                if (activeCancellation === cancelCommand) {
                    activeCancellation = null
                }
            }
            if (failure != null) {
                BoardLog.e(TAG, failure)
                postVendFailure(target, failure)
            }
        }

        // The send happens under lifecycleLock. It cannot interleave with reopenPort or shutdown,
        // and nothing is written after completion or shutdown.
        fun sendIfActive(hex: String): Boolean = synchronized(lifecycleLock) {
            if (!completed.get() && !shutdown.get()) {
                sendHex(port, hex)
                true
            } else {
                false
            }
        }

        fun scheduleRetry(delayMs: Long) {
            workerHandler.removeCallbacks(retryRunnable)
            workerHandler.postDelayed(retryRunnable, delayMs)
        }

        retryRunnable = Runnable {
            if (completed.get()) return@Runnable
            when (phase) {
                PHASE_WAIT_IDLE -> {
                    // A limit of 15 polls at 550 ms each gives about 8.25 s for the board to
                    // report idle before the vend fails.
                    if (++pollAttempts > 15) {
                        finish("Kkit808 status preflight retry limit reached")
                        return@Runnable
                    }
                    // On the attempt numbers listed in the recovery policy, the serial port is
                    // closed and reopened before the frame is resent.
                    if (pollAttempts in Kkit808RecoveryPolicy.PREFLIGHT_REOPEN_ATTEMPTS) reopenPort(port)
                    if (sendIfActive(pollFrame)) scheduleRetry(POLL_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_PREFLIGHT_ACK -> {
                    if (++preflightAckAttempts > 5) {
                        finish("Kkit808 preflight ACK retry limit reached")
                        return@Runnable
                    }
                    if (sendIfActive(ackFrame)) scheduleRetry(ACK_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_KEY_ACK -> {
                    if (++keyAttempts > 5) {
                        finish("Kkit808 encrypted key handshake retry limit reached")
                        return@Runnable
                    }
                    if (keyHex != null && sendIfActive(keyHex)) scheduleRetry(KEY_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_OPEN_ACK -> {
                    if (++openAttempts > 10) {
                        finish("Kkit808 open ACK retry limit reached")
                        return@Runnable
                    }
                    if (openAttempts in Kkit808RecoveryPolicy.OPEN_REOPEN_ATTEMPTS) reopenPort(port)
                    if (sendIfActive(openFrame)) scheduleRetry(OPEN_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_RESULT -> {
                    if (++resultAttempts > 25) {
                        finish("Kkit808 result poll retry limit reached")
                        return@Runnable
                    }
                    if (resultAttempts in Kkit808RecoveryPolicy.RESULT_REOPEN_ATTEMPTS) reopenPort(port)
                    if (sendIfActive(pollFrame)) scheduleRetry(RESULT_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_RESULT_ACK -> {
                    if (++ackAttempts > 10) {
                        finish("Kkit808 result ACK retry limit reached")
                        return@Runnable
                    }
                    if (ackAttempts in Kkit808RecoveryPolicy.ACK_REOPEN_ATTEMPTS) reopenPort(port)
                    if (sendIfActive(ackFrame)) scheduleRetry(ACK_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_FINAL_IDLE -> {
                    if (++finalIdleAttempts > 10) {
                        finish("Kkit808 final idle retry limit reached")
                        return@Runnable
                    }
                    if (finalIdleAttempts in Kkit808RecoveryPolicy.FINAL_IDLE_REOPEN_ATTEMPTS) reopenPort(port)
                    if (sendIfActive(pollFrame)) scheduleRetry(FINAL_IDLE_RESPONSE_TIMEOUT_MS)
                }
            }
        }
        timeoutRunnable = Runnable {
            finish("Kkit808 vend start timeout in phase=$phase")
        }
        listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(data: ByteArray) {
                if (completed.get()) return
                val hex = Kkit808FrameCodec.hexFromBytes(data)
                when (phase) {
                    PHASE_WAIT_IDLE -> {
                        // Frames that are not an ACK from the target address are ignored. The
                        // pending retry then resends the poll.
                        if (!isAckResponse(hex, target.address)) return
                        phase = PHASE_WAIT_PREFLIGHT_ACK
                        // Wait 300 ms after idle is confirmed before sending the preflight ACK
                        // frame.
                        scheduleRetry(STATUS_SETTLE_DELAY_MS)
                    }
                    PHASE_WAIT_PREFLIGHT_ACK -> {
                        if (!isAckResponse(hex, target.address)) return
                        // The plain variant has no key handshake step.
                        phase = if (protocol.variant == Kkit808Variant.ENCRYPTED) {
                            PHASE_WAIT_KEY_ACK
                        } else {
                            PHASE_WAIT_OPEN_ACK
                        }
                        scheduleRetry(SUCCESSFUL_STEP_DELAY_MS)
                    }
                    PHASE_WAIT_KEY_ACK -> {
                        if (!isAckResponse(hex, target.address)) return
                        phase = PHASE_WAIT_OPEN_ACK
                        scheduleRetry(SUCCESSFUL_STEP_DELAY_MS)
                    }
                    PHASE_WAIT_OPEN_ACK -> {
                        if (isAckResponse(hex, target.address)) {
                            // Once the board acknowledges the open frame, the overall timeout is
                            // dropped. From here only the per-phase retry limits end the command.
                            // For example, the result phase alone can run 25 × 850 ms ≈ 21 s.
                            workerHandler.removeCallbacks(timeoutRunnable)
                            phase = PHASE_WAIT_RESULT
                            scheduleRetry(RESULT_POLL_INTERVAL_MS)
                        }
                    }
                    // Busy replies and motor replies for another motor index change nothing, and
                    // the poll keeps repeating.
                    PHASE_WAIT_RESULT -> {
                        when (val motor = Kkit808Parser.parseMotor(hex, target.address)) {
                            is Kkit808Parser.MotorResponse.Busy -> Unit
                            is Kkit808Parser.MotorResponse.Ack -> {
                                if (motor.motorIndex == target.motorIndex) {
                                    phase = PHASE_WAIT_RESULT_ACK
                                    // The board acknowledged the motor, so the next step is to
                                    // send the ACK frame and wait for its reply.
                                    scheduleRetry(SUCCESSFUL_STEP_DELAY_MS)
                                }
                            }
                            is Kkit808Parser.MotorResponse.Result -> {
                                if (motor.motorIndex == target.motorIndex) {
                                    if (motor.success) {
                                        // A successful result goes straight to the final idle
                                        // check and skips the result-ACK phase.
                                        phase = PHASE_WAIT_FINAL_IDLE
                                        scheduleRetry(SUCCESSFUL_STEP_DELAY_MS)
                                    } else {
                                        finish(
                                            "Kkit808 vend rejected: " +
                                                "slot=${motor.slotId}, errorClass=${motor.errorClass}",
                                        )
                                    }
                                }
                            }
                            else -> Unit
                        }
                    }
                    PHASE_WAIT_RESULT_ACK -> {
                        if (isAckResponse(hex, target.address)) {
                            phase = PHASE_WAIT_FINAL_IDLE
                            scheduleRetry(SUCCESSFUL_STEP_DELAY_MS)
                        }
                    }
                    PHASE_WAIT_FINAL_IDLE -> {
                        if (isAckResponse(hex, target.address)) {
                            // This is the only path that reports the vend as acknowledged by the
                            // board.
                            finish(boardAcknowledged = true)
                        }
                    }
                }
            }
        }
        cancelCommand = { finish("Kkit808 vend start cancelled") }
        // SENT only means the handshake started. A failure arrives later as a VendCallback event,
        // and success shows up in sessionState through finishCommand(boardAcknowledged = true).
        return try {
            synchronized(lifecycleLock) {
                check(!shutdown.get()) { "runtime is shut down" }
                activeCancellation = cancelCommand
                BoardSerialFacade.onDataReceived(listener)
                // The first poll is sent from the worker thread, and the overall timeout is armed
                // only after it. So plan.timeoutMs counts from the first send, not from this call.
                val started = workerHandler.post {
                    retryRunnable.run()
                    workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)
                }
                // A false return throws IllegalStateException, which the catch below turns into
                // finish and START_FAILED, so the session is released.
                check(started) { "failed to schedule Kkit808 command" }
            }
            BoardCommandResult.SENT
        } catch (e: Exception) {
            finish("Kkit808 vend start failed: ${e.message}")
            BoardCommandResult.START_FAILED
        }
    }

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
        onResult: ((BoardCommandResult) -> Unit)?,
    ): BoardCommandResult {
        if (!isConfigurationPlan(plan)) {
            return super.execute(portResolver, plan, onResult)
        }
        if (shutdown.get()) {
            onResult?.invoke(BoardCommandResult.START_FAILED)
            return BoardCommandResult.START_FAILED
        }
        unsupportedReason(plan)?.let { reason ->
            BoardLog.e(TAG, "Unsupported Kkit808 configuration plan: $reason")
            onResult?.invoke(BoardCommandResult.UNSUPPORTED)
            return BoardCommandResult.UNSUPPORTED
        }
        return executeConfiguration(portResolver, plan, onResult)
    }

    override fun cancelActive() {
        directRuntime.cancelActive()
        // The cancellation is read under the lock but invoked outside it, so finish, logging and
        // onResult run without lifecycleLock held.
        val cancellation = synchronized(lifecycleLock) { activeCancellation }
        cancellation?.invoke()
    }

    override fun shutdown() {
        val cancellation = synchronized(lifecycleLock) {
            // The flag is set under the same lock that execute checks before registering. A
            // command therefore either registers first and is cancelled here, or sees the shutdown
            // and fails to start. A repeated shutdown returns at once.
            if (!shutdown.compareAndSet(false, true)) return
            val current = activeCancellation
            activeCancellation = null
            current
        }
        // If no command is registered, the session state is still released directly.
        cancellation?.invoke() ?: protocol.sessionState.finishCommand()
        directRuntime.shutdown()
        // The isInitialized checks avoid creating the worker thread just to stop it.
        if (workerHandlerDelegate.isInitialized()) {
            workerHandlerDelegate.value.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThreadDelegate.value.quitCompat()
        }
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        if (isConfigurationPlan(plan)) return configurationUnsupportedReason(plan)
        if (!isVendStartPlan(plan)) return directRuntime.unsupportedReason(plan)
        if (!plan.isSupported) {
            return "vend start requires a supported ${protocol.variant.name.lowercase()} plan"
        }
        // Only the MAIN port is resolved, so every frame must target it and be non-blank.
        if (plan.frames.any { it.portRole != PortRole.MAIN || it.hex.isBlank() }) {
            return "vend start only supports non-empty main-port frames"
        }
        val variantReason = when (protocol.variant) {
            Kkit808Variant.ENCRYPTED -> encryptedVendUnsupportedReason(plan)
            Kkit808Variant.PLAIN -> plainVendUnsupportedReason(plan)
        }
        if (variantReason != null) return variantReason
        // timeoutMs is used as the delay for the overall timeout, so it must be positive.
        if (plan.timeoutMs <= 0L) return "invalid timeoutMs=${plan.timeoutMs}"
        val vendStart = plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND &&
            plan.responseMode == ResponseMode.ACK
        return if (vendStart) null else "vend plan requires handshake send mode and ACK response mode"
    }

    private fun executeConfiguration(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
        onResult: ((BoardCommandResult) -> Unit)?,
    ): BoardCommandResult {
        val port = portResolver(PortRole.MAIN)
        if (port.isNullOrBlank()) {
            onResult?.invoke(BoardCommandResult.START_FAILED)
            return BoardCommandResult.START_FAILED
        }
        if (!protocol.sessionState.tryStartCommand()) {
            onResult?.invoke(BoardCommandResult.COMMAND_RUNNING)
            return BoardCommandResult.COMMAND_RUNNING
        }

        val frames = plan.frames.map { it.hex }
        // The non-null assertion relies on configurationUnsupportedReason, checked before every
        // call, having rejected frames that fail to parse.
        val requests = frames.map { hex ->
            Kkit808CommandBuilder.configurationRequest(hex)!!
        }
        val completed = AtomicBoolean(false)
        var frameIndex = 0
        var attempts = 0
        var listener: BoardSerialFacade.OnDataReceivedListener? = null
        lateinit var retryRunnable: Runnable
        lateinit var cancelCommand: () -> Unit

        fun finish(result: BoardCommandResult, failure: String? = null) {
            if (!completed.compareAndSet(false, true)) return
            listener?.let(BoardSerialFacade::removeOnDataReceived)
            if (workerHandlerDelegate.isInitialized()) {
                workerHandlerDelegate.value.removeCallbacks(retryRunnable)
            }
            protocol.sessionState.finishCommand()
            synchronized(lifecycleLock) {
                if (activeCancellation === cancelCommand) {
                    activeCancellation = null
                }
            }
            if (failure != null) BoardLog.e(TAG, failure)
            onResult?.invoke(result)
        }

        fun sendIfActive(hex: String): Boolean = synchronized(lifecycleLock) {
            if (!completed.get() && !shutdown.get()) {
                sendHex(port, hex)
                true
            } else {
                false
            }
        }

        retryRunnable = Runnable {
            if (completed.get()) return@Runnable
            // Each frame gets at most 15 sends at 550 ms, about 8.25 s. The counter resets when a
            // frame succeeds, and no overall timeout applies to configuration.
            if (++attempts > 15) {
                finish(
                    BoardCommandResult.START_FAILED,
                    "Kkit808 configuration retry limit reached " +
                        "at frame=${frameIndex + 1}",
                )
                return@Runnable
            }
            if (attempts in Kkit808RecoveryPolicy.CONFIG_REOPEN_ATTEMPTS) {
                reopenPort(port)
            }
            if (sendIfActive(frames[frameIndex])) {
                workerHandler.postDelayed(retryRunnable, CONFIG_RESPONSE_TIMEOUT_MS)
            }
        }
        listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(data: ByteArray) {
                if (completed.get()) return
                val hex = Kkit808FrameCodec.hexFromBytes(data)
                // A reply is classified against the request of the frame currently in flight.
                // Outcomes other than SUCCESS and FAILURE are ignored, and the retry resends.
                val result = Kkit808ConfigurationPolicy.classify(requests[frameIndex], hex)
                when (result.outcome) {
                    Kkit808ConfigurationOutcome.SUCCESS -> {
                        workerHandler.removeCallbacks(retryRunnable)
                        frameIndex += 1
                        // After the last frame is accepted, onResult receives SENT.
                        if (frameIndex >= frames.size) {
                            finish(BoardCommandResult.SENT)
                            return
                        }
                        attempts = 0
                        workerHandler.postDelayed(retryRunnable, CONFIG_FRAME_DELAY_MS)
                    }
                    Kkit808ConfigurationOutcome.FAILURE -> {
                        finish(
                            BoardCommandResult.START_FAILED,
                            "Kkit808 configuration rejected: ${result.detail}",
                        )
                    }
                    else -> Unit
                }
            }
        }
        cancelCommand = { finish(BoardCommandResult.CANCELLED) }
        return try {
            synchronized(lifecycleLock) {
                check(!shutdown.get()) { "runtime is shut down" }
                activeCancellation = cancelCommand
                BoardSerialFacade.onDataReceived(listener)
                check(workerHandler.post(retryRunnable)) { "failed to schedule Kkit808 configuration" }
            }
            // This SENT only means the sequence started; the final result is delivered through
            // onResult.
            BoardCommandResult.SENT
        } catch (e: Exception) {
            val result = BoardCommandResult.START_FAILED
            finish(result, "Kkit808 configuration failed: ${e.message}")
            result
        }
    }

    private fun configurationUnsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "configuration requires at least one frame"
        if (plan.frames.any { it.portRole != PortRole.MAIN || it.hex.isBlank() }) {
            return "configuration only supports non-empty main-port frames"
        }
        if (plan.frames.any { Kkit808CommandBuilder.configurationRequest(it.hex) == null }) {
            return "invalid Kkit808 configuration frame"
        }
        if (plan.sendMode != SendMode.DIRECT && plan.sendMode != SendMode.DIRECT_SEQUENCE) {
            return "configuration requires direct send mode"
        }
        return null
    }

    private fun encryptedVendUnsupportedReason(plan: CommandPlan): String? {
        if (plan.frames.size != 4) {
            return "encrypted vend start requires poll, ACK, key, and secured-open frames"
        }
        val lengths = plan.frames.map { Kkit808FrameCodec.normalize(it.hex)?.length }
        // These are normalized lengths: 8 for the status and ACK frames, and 10 for the key and
        // secured-open frames, in that order.
        if (lengths != listOf(8, 8, 10, 10)) {
            return "encrypted vend frames must be status, ACK, key, and secured-open frames"
        }
        if (
            Kkit808CommandBuilder.commandCode(plan.frames[0].hex) != 3 ||
            Kkit808CommandBuilder.commandCode(plan.frames[1].hex) != 6 ||
            Kkit808CommandBuilder.commandCode(plan.frames[2].hex) != 2 ||
            Kkit808CommandBuilder.commandCode(plan.frames[3].hex) != 5
        ) {
            return "encrypted vend frame order must be status, ACK, key, secured-open"
        }
        val key = Kkit808CommandBuilder.handshakeKey(plan.frames[2].hex)
            ?: return "invalid key handshake frame"
        val target = Kkit808CommandBuilder.securedOpenTarget(plan.frames[3].hex, key)
            ?: return "invalid secured open frame"
        val statusAddress = Kkit808CommandBuilder.frameAddress(plan.frames[0].hex)
        val ackAddress = Kkit808CommandBuilder.frameAddress(plan.frames[1].hex)
        // Responses are matched only against target.address, so all frames must name that same
        // address.
        if (statusAddress != target.address || ackAddress != target.address) {
            return "vend frame addresses must match"
        }
        return null
    }

    private fun plainVendUnsupportedReason(plan: CommandPlan): String? {
        if (plan.frames.size != 3) {
            return "plain vend start requires poll, ACK, and plain-open frames"
        }
        val lengths = plan.frames.map { Kkit808FrameCodec.normalize(it.hex)?.length }
        if (lengths != listOf(8, 8, 10)) {
            return "plain vend frames must be status, ACK, and plain-open frames"
        }
        if (
            Kkit808CommandBuilder.commandCode(plan.frames[0].hex) != 3 ||
            Kkit808CommandBuilder.commandCode(plan.frames[1].hex) != 6 ||
            Kkit808CommandBuilder.commandCode(plan.frames[2].hex) != 5
        ) {
            return "plain vend frame order must be status, ACK, plain-open"
        }
        val target = Kkit808CommandBuilder.openTarget(plan.frames[2].hex)
            ?: return "invalid plain open frame"
        val statusAddress = Kkit808CommandBuilder.frameAddress(plan.frames[0].hex)
        val ackAddress = Kkit808CommandBuilder.frameAddress(plan.frames[1].hex)
        if (statusAddress != target.address || ackAddress != target.address) {
            return "vend frame addresses must match"
        }
        return null
    }

    /**
     * Reports the failure as a NO_ACK vend callback. For example, address 2 and motor index 4 give
     * slot (2 − 1) × 100 + 4 + 1 = 105.
     */
    private fun postVendFailure(target: Kkit808CommandBuilder.ChannelTarget, failure: String) {
        // Slot ids are numbered in blocks of 100 per board address.
        val slotId = (target.address - 1) * 100 + target.motorIndex + 1
        val error = VendErrorCode.NO_ACK
        BoardRuntime.emit(
            BoardEvent.VendCallback(
                boardId = protocol.variant.driverId,
                slotId = slotId.toString(),
                success = false,
                errorCode = error.wireCode,
                errorMsg = failure,
                failure = VendFailure(
                    errorCode = error,
                    boardId = protocol.variant.driverId,
                    message = failure,
                ),
            ),
        )
    }

    private fun reopenPort(port: String) {
        synchronized(lifecycleLock) {
            // The reopen is skipped after shutdown. Holding the lock keeps sends from interleaving
            // with the close and open.
            if (shutdown.get()) return
            try {
                BoardSerialFacade.close(port)
                val status = BoardSerialFacade.open(port, protocol.baudRate)
                if (status != 0) {
                    BoardLog.e(TAG, "Kkit808 serial reopen failed: port=$port, status=$status")
                }
                // This sleep runs while lifecycleLock is held, so sends, cancellation lookups and
                // shutdown wait up to 100 ms longer.
                Thread.sleep(SERIAL_REOPEN_DELAY_MS)
            } catch (e: Exception) {
                BoardLog.e(TAG, "Kkit808 serial reopen failed: port=$port, message=${e.message}", e)
            }
        }
    }

    private fun isAckResponse(frame: String, expectedAddress: Int): Boolean =
        Kkit808Parser.isAckResponse(frame, expectedAddress)

    /**
     * A plan counts as configuration only if it has frames and every one has command code 7.
     */
    private fun isConfigurationPlan(plan: CommandPlan): Boolean =
        plan.frames.isNotEmpty() && plan.frames.all {
            Kkit808CommandBuilder.commandCode(it.hex) == 7
        }

    /**
     * Vend-start plans are recognized by their modes alone. Frame count, lengths, command codes
     * and addresses are checked in unsupportedReason.
     */
    private fun isVendStartPlan(plan: CommandPlan): Boolean =
        plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND &&
            plan.responseMode == ResponseMode.ACK

    companion object {
        private const val TAG = "Kkit808CommandRuntime"
        /**
         * The phase values follow the handshake order. The plain variant skips PHASE_WAIT_KEY_ACK.
         */
        private const val PHASE_WAIT_IDLE = 0
        private const val PHASE_WAIT_PREFLIGHT_ACK = 1
        private const val PHASE_WAIT_KEY_ACK = 2
        private const val PHASE_WAIT_OPEN_ACK = 3
        private const val PHASE_WAIT_RESULT = 4
        private const val PHASE_WAIT_RESULT_ACK = 5
        private const val PHASE_WAIT_FINAL_IDLE = 6
        private const val POLL_RESPONSE_TIMEOUT_MS = 550L
        private const val ACK_RESPONSE_TIMEOUT_MS = 850L
        private const val KEY_RESPONSE_TIMEOUT_MS = 750L
        private const val OPEN_RESPONSE_TIMEOUT_MS = 850L
        private const val RESULT_RESPONSE_TIMEOUT_MS = 850L
        private const val FINAL_IDLE_RESPONSE_TIMEOUT_MS = 850L
        private const val CONFIG_RESPONSE_TIMEOUT_MS = 550L
        private const val SUCCESSFUL_STEP_DELAY_MS = 50L
        private const val RESULT_POLL_INTERVAL_MS = 300L
        private const val CONFIG_FRAME_DELAY_MS = 50L
        private const val STATUS_SETTLE_DELAY_MS = 300L
        private const val SERIAL_REOPEN_DELAY_MS = 100L
    }
}

/*
 * Runs Kkit808 board commands over the serial facade. Plans whose frames all carry command code 7
 * run as a configuration sequence. Handshake-mode plans with ACK response mode run the multi-phase
 * vend-start handshake, and every other plan goes to a plain BoardCommandRuntime. Both Kkit808
 * paths take the protocol's session slot, register a serial listener and drive a retry Runnable on
 * a lazily started worker thread, which resends the current frame each time its response window
 * lapses. Per-command state lives in Ref holders shared with the listener and cancel action, and
 * every ending goes through release, which acts once per command.
 */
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
import kotlin.jvm.internal.Ref

/** Runs Kkit808 vend-start handshakes and configuration frame sequences on the main serial port. */
internal class Kkit808CommandRuntime(
    internal val protocol: Kkit808Protocol,
) : BoardCommandExecutor {
    /**
     * Handles every plan that is neither a configuration nor a vend-start plan, and is cancelled
     * and shut down together with this runtime.
     */
    private val directRuntime = BoardCommandRuntime()
    /**
     * Guards activeCancellation, the shutdown transition, serial sends and port reopens, so a
     * frame is not written while the port is being reopened or after shutdown has been set under
     * this lock.
     */
    private val lifecycleLock = Any()
    /**
     * Read without the lock for fast early exits; its only change to true is the compareAndSet
     * inside shutdown(), which holds lifecycleLock.
     */
    internal val shutdown = AtomicBoolean(false)
    /**
     * Cancel action of the Kkit808 command in flight; release clears it only when it still points
     * at that command's own action.
     */
    private var activeCancellation: (() -> Unit)? = null
    /**
     * Lazy so no thread starts until a command needs one; shutdown and release check isInitialized
     * so cleanup never starts it.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("Kkit808CommandRuntime").also { it.start() }
    }
    private val workerThread: CoroutineHandlerThread
        get() = workerThreadDelegate.value
    private val workerHandlerDelegate = lazy {
        CoroutineHandler(workerThread.looper)
    }
    /**
     * Runs every retry, timeout and first send for both Kkit808 paths, so those steps execute one
     * at a time on a single looper.
     */
    internal val workerHandler: CoroutineHandler
        get() = workerHandlerDelegate.value

    /**
     * Wraps the single port in a resolver that returns it for every PortRole.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ port }, plan)

    /**
     * Checks run in a fixed order of shutdown, validity, then routing, so an invalid plan is
     * rejected before any session slot is taken.
     */
    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        unsupportedReason(plan)?.let { reason ->
            BoardLog.e(TAG, "Unsupported Kkit808 command plan: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        // Configuration is tested before vend start, so a plan whose frames all carry code 7 takes
        // the configuration path whatever its modes.
        if (isConfigurationPlan(plan)) return executeConfiguration(portResolver, plan, null)
        if (!isVendStartPlan(plan)) {
            // Direct plans are refused while a Kkit808 command holds the session, though they do
            // not take the session themselves.
            if (protocol.sessionState.isCommandActive) return BoardCommandResult.COMMAND_RUNNING
            return directRuntime.execute(portResolver, plan)
        }

        val port = portResolver(PortRole.MAIN)
        if (port.isNullOrBlank()) return BoardCommandResult.START_FAILED
        // From here on every exit must free the session slot, either through finishCommand
        // directly or through finish.
        if (!protocol.sessionState.tryStartCommand()) return BoardCommandResult.COMMAND_RUNNING

        // Frame positions are fixed by the variant checks: poll and ACK first, then the key frame
        // for the encrypted variant only, then the open frame.
        val pollFrame = plan.frames[0].hex
        val ackFrame = plan.frames[1].hex
        val keyHex: String?
        val openFrame: String
        val target: Kkit808CommandBuilder.ChannelTarget
        when (protocol.variant) {
            Kkit808Variant.ENCRYPTED -> {
                keyHex = plan.frames[2].hex
                openFrame = plan.frames[3].hex
                // If either parse yields null, the slot taken by tryStartCommand is freed here
                // before returning UNSUPPORTED, since no finish path exists yet.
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
        // Per-command state; the Ref holders are shared with ExecuteDataListener and the cancel
        // action, while pollAttempts and resultAttempts are touched only by the retry Runnable.
        val completed = AtomicBoolean(false)
        val phase = Ref.IntRef().apply { element = PHASE_WAIT_IDLE }
        var pollAttempts = 0
        val preflightAckAttempts = Ref.IntRef()
        val keyAttempts = Ref.IntRef()
        val openAttempts = Ref.IntRef()
        var resultAttempts = 0
        val ackAttempts = Ref.IntRef()
        val finalIdleAttempts = Ref.IntRef()
        val listener = Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>()
        val retryRunnable = Ref.ObjectRef<Runnable?>()
        val timeoutRunnable = Ref.ObjectRef<Runnable?>()
        val cancelCommand = Ref.ObjectRef<(() -> Unit)?>()

        // Local helpers bind this command's state to the companion functions; finish with no
        // failure ends quietly, and with a failure message it also logs and emits a vend failure
        // event.
        fun finish(failure: String? = null, boardAcknowledged: Boolean = false) =
            finishExecute(completed, listener, this, retryRunnable, timeoutRunnable, target, cancelCommand, failure, boardAcknowledged)

        fun sendIfActive(hex: String): Boolean = sendIfActive(this, completed, port, hex)

        fun scheduleRetry(delayMs: Long) = scheduleRetry(this, retryRunnable, delayMs)

        // One Runnable serves every phase: it counts an attempt for the current phase, gives up
        // past that phase's cap, may reopen the port on attempts listed in Kkit808RecoveryPolicy,
        // then resends the phase's frame and rearms itself. With no reply in PHASE_WAIT_IDLE, 15
        // polls at 550 ms take about 8.25 s plus reopen pauses before the 16th run ends the
        // command, unless plan.timeoutMs fires first.
        retryRunnable.element = Runnable {
            if (completed.get()) return@Runnable
            when (phase.element) {
                PHASE_WAIT_IDLE -> {
                    if (++pollAttempts > 15) {
                        finish("Kkit808 status preflight retry limit reached")
                        return@Runnable
                    }
                    if (pollAttempts in Kkit808RecoveryPolicy.PREFLIGHT_REOPEN_ATTEMPTS) reopenPort(port)
                    // A false return means the command already ended or the runtime shut down, so
                    // nothing is rescheduled and the loop stops.
                    if (sendIfActive(pollFrame)) scheduleRetry(POLL_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_PREFLIGHT_ACK -> {
                    if (++preflightAckAttempts.element > 5) {
                        finish("Kkit808 preflight ACK retry limit reached")
                        return@Runnable
                    }
                    if (sendIfActive(ackFrame)) scheduleRetry(ACK_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_KEY_ACK -> {
                    if (++keyAttempts.element > 5) {
                        finish("Kkit808 encrypted key handshake retry limit reached")
                        return@Runnable
                    }
                    // Only the encrypted variant has a key frame to resend.
                    if (keyHex != null && sendIfActive(keyHex)) scheduleRetry(KEY_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_OPEN_ACK -> {
                    if (++openAttempts.element > 10) {
                        finish("Kkit808 open ACK retry limit reached")
                        return@Runnable
                    }
                    if (openAttempts.element in Kkit808RecoveryPolicy.OPEN_REOPEN_ATTEMPTS) reopenPort(port)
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
                    if (++ackAttempts.element > 10) {
                        finish("Kkit808 result ACK retry limit reached")
                        return@Runnable
                    }
                    if (ackAttempts.element in Kkit808RecoveryPolicy.ACK_REOPEN_ATTEMPTS) reopenPort(port)
                    if (sendIfActive(ackFrame)) scheduleRetry(ACK_RESPONSE_TIMEOUT_MS)
                }
                PHASE_WAIT_FINAL_IDLE -> {
                    if (++finalIdleAttempts.element > 10) {
                        finish("Kkit808 final idle retry limit reached")
                        return@Runnable
                    }
                    if (finalIdleAttempts.element in Kkit808RecoveryPolicy.FINAL_IDLE_REOPEN_ATTEMPTS) reopenPort(port)
                    if (sendIfActive(pollFrame)) scheduleRetry(FINAL_IDLE_RESPONSE_TIMEOUT_MS)
                }
            }
        }
        // Covers the whole handshake and reports the numeric phase the command was in when it
        // fired.
        timeoutRunnable.element = Runnable {
            finish("Kkit808 vend start timeout in phase=${phase.element}")
        }
        // The listener receives the phase and counters by reference, so it and the retry Runnable
        // work on the same values.
        listener.element = ExecuteDataListener(
            port, completed, this, phase, target, retryRunnable, keyAttempts, openAttempts,
            preflightAckAttempts, ackAttempts, ackFrame, finalIdleAttempts, listener, timeoutRunnable, cancelCommand,
        )
        cancelCommand.element = CancelCommandAction(
            completed, listener, this, retryRunnable, timeoutRunnable, target, cancelCommand,
        )
        // Registration happens under lifecycleLock, so a concurrent shutdown either sees
        // activeCancellation set or makes the check below throw; any exception goes through
        // finish, which frees the session and emits a failure event.
        return try {
            synchronized(lifecycleLock) {
                check(!shutdown.get()) { "runtime is shut down" }
                activeCancellation = cancelCommand.element
                BoardSerialFacade.onDataReceived(listener.element!!)
                // The first poll and the overall timeout are posted together, so plan.timeoutMs
                // counts from after that first send on the worker thread.
                val started = workerHandler.post {
                    retryRunnable.element!!.run()
                    workerHandler.postDelayed(timeoutRunnable.element!!, plan.timeoutMs)
                }
                check(started) { "failed to schedule Kkit808 command" }
            }
            // SENT only means the handshake was scheduled; its outcome is reported later through
            // BoardRuntime events.
            BoardCommandResult.SENT
        } catch (e: Exception) {
            finish("Kkit808 vend start failed: ${e.message}")
            BoardCommandResult.START_FAILED
        }
    }

    /**
     * Callback entry point: configuration plans report every early exit through onResult as well
     * as the return value, while other plans are left to BoardCommandExecutor's own implementation
     * of this overload.
     */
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

    /**
     * The cancellation is read under the lock but invoked outside it; release then takes
     * lifecycleLock again to clear activeCancellation.
     */
    override fun cancelActive() {
        directRuntime.cancelActive()
        val cancellation = synchronized(lifecycleLock) { activeCancellation }
        cancellation?.invoke()
    }

    override fun shutdown() {
        val cancellation = synchronized(lifecycleLock) {
            // Only the first call proceeds; later calls return at once.
            if (!shutdown.compareAndSet(false, true)) return
            val current = activeCancellation
            activeCancellation = null
            current
        }
        // With no command in flight, sessionState is finished directly instead of through a cancel
        // action.
        cancellation?.invoke() ?: protocol.sessionState.finishCommand()
        directRuntime.shutdown()
        // Passing null removes every pending retry and timeout; the isInitialized checks keep
        // shutdown from starting a worker thread that never ran.
        if (workerHandlerDelegate.isInitialized()) {
            workerHandlerDelegate.value.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThreadDelegate.value.quitCompat()
        }
    }

    /**
     * A vend-start plan must pass, in order, the support flag, the main-port non-blank frame rule,
     * the variant's frame checks, a positive timeout and the send and response modes.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (isConfigurationPlan(plan)) return configurationUnsupportedReason(plan)
        if (!isVendStartPlan(plan)) return directRuntime.unsupportedReason(plan)
        if (!plan.isSupported) {
            return "vend start requires a supported ${protocol.variant.name.lowercase()} plan"
        }
        if (plan.frames.any { it.portRole != PortRole.MAIN || it.hex.isBlank() }) {
            return "vend start only supports non-empty main-port frames"
        }
        val variantReason = when (protocol.variant) {
            Kkit808Variant.ENCRYPTED -> encryptedVendUnsupportedReason(plan)
            Kkit808Variant.PLAIN -> plainVendUnsupportedReason(plan)
        }
        if (variantReason != null) return variantReason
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
        // Configuration frames are all sent on the main port.
        val port = portResolver(PortRole.MAIN)
        if (port.isNullOrBlank()) {
            onResult?.invoke(BoardCommandResult.START_FAILED)
            return BoardCommandResult.START_FAILED
        }
        if (!protocol.sessionState.tryStartCommand()) {
            onResult?.invoke(BoardCommandResult.COMMAND_RUNNING)
            return BoardCommandResult.COMMAND_RUNNING
        }

        // The !! relies on configurationUnsupportedReason rejecting any frame for which
        // configurationRequest returns null; both callers run that check before calling here.
        val frames = plan.frames.map { it.hex }
        val requests = frames.map { hex ->
            Kkit808CommandBuilder.configurationRequest(hex)!!
        }
        // Unlike the vend path there is no overall timeout; the retry cap alone bounds a
        // configuration.
        val completed = AtomicBoolean(false)
        // frameIndex and attempts are shared with ConfigurationDataListener, which also receives
        // the parsed requests and the frame list.
        val frameIndex = Ref.IntRef()
        val attempts = Ref.IntRef()
        val listener = Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>()
        val retryRunnable = Ref.ObjectRef<Runnable?>()
        val cancelCommand = Ref.ObjectRef<(() -> Unit)?>()
        val onComplete: (BoardCommandResult) -> Unit = { onResult?.invoke(it) }

        fun finish(result: BoardCommandResult, failure: String? = null) =
            finishConfiguration(completed, listener, this, retryRunnable, onComplete, cancelCommand, result, failure)

        fun sendIfActive(hex: String): Boolean = sendIfActive(this, completed, port, hex)

        // One attempt counter is checked on every run; past 15 the command fails with a one-based
        // frame number, so a stall at frameIndex 2 logs frame=3. Without reopen pauses that takes
        // about 15 × 550 ms = 8.25 s.
        retryRunnable.element = Runnable {
            if (completed.get()) return@Runnable
            if (++attempts.element > 15) {
                finish(
                    BoardCommandResult.START_FAILED,
                    "Kkit808 configuration retry limit reached " +
                        "at frame=${frameIndex.element + 1}",
                )
                return@Runnable
            }
            if (attempts.element in Kkit808RecoveryPolicy.CONFIG_REOPEN_ATTEMPTS) {
                reopenPort(port)
            }
            // Resends the frame at the current index and rearms after CONFIG_RESPONSE_TIMEOUT_MS.
            if (sendIfActive(frames[frameIndex.element])) {
                workerHandler.postDelayed(retryRunnable.element!!, CONFIG_RESPONSE_TIMEOUT_MS)
            }
        }
        listener.element = ConfigurationDataListener(
            port, completed, this, requests, frameIndex, retryRunnable, frames, attempts, listener, onComplete, cancelCommand,
        )
        cancelCommand.element = Kkit808ConfigurationCancelAction(completed, listener, this, retryRunnable, onComplete, cancelCommand)
        // Same registration pattern as the vend path; on failure onComplete receives START_FAILED
        // through finish.
        return try {
            synchronized(lifecycleLock) {
                check(!shutdown.get()) { "runtime is shut down" }
                activeCancellation = cancelCommand.element
                BoardSerialFacade.onDataReceived(listener.element!!)
                check(workerHandler.post(retryRunnable.element!!)) { "failed to schedule Kkit808 configuration" }
            }
            BoardCommandResult.SENT
        } catch (e: Exception) {
            val result = BoardCommandResult.START_FAILED
            finish(result, "Kkit808 configuration failed: ${e.message}")
            result
        }
    }

    private fun configurationUnsupportedReason(plan: CommandPlan): String? {
        // A plan with isSupported false is reported as having no frames.
        if (!plan.isSupported) return "configuration requires at least one frame"
        if (plan.frames.any { it.portRole != PortRole.MAIN || it.hex.isBlank() }) {
            return "configuration only supports non-empty main-port frames"
        }
        if (plan.frames.any { Kkit808CommandBuilder.configurationRequest(it.hex) == null }) {
            return "invalid Kkit808 configuration frame"
        }
        // Both single-frame and sequenced direct modes are accepted.
        if (plan.sendMode != SendMode.DIRECT && plan.sendMode != SendMode.DIRECT_SEQUENCE) {
            return "configuration requires direct send mode"
        }
        return null
    }

    private fun encryptedVendUnsupportedReason(plan: CommandPlan): String? {
        // Shape checks run before parsing: frame count, normalized hex lengths, then each frame's
        // command code at its position.
        if (plan.frames.size != 4) {
            return "encrypted vend start requires poll, ACK, key, and secured-open frames"
        }
        val lengths = plan.frames.map { Kkit808FrameCodec.normalize(it.hex)?.length }
        // A frame that fails to normalize maps to null, so the list no longer matches and the plan
        // is rejected here.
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
        // The key from the key frame is needed to derive the channel target from the secured open
        // frame.
        val key = Kkit808CommandBuilder.handshakeKey(plan.frames[2].hex)
            ?: return "invalid key handshake frame"
        val target = Kkit808CommandBuilder.securedOpenTarget(plan.frames[3].hex, key)
            ?: return "invalid secured open frame"
        val statusAddress = Kkit808CommandBuilder.frameAddress(plan.frames[0].hex)
        val ackAddress = Kkit808CommandBuilder.frameAddress(plan.frames[1].hex)
        // Poll and ACK must address the board the open frame targets; a poll to address 2 with an
        // open frame for address 3 is rejected.
        if (statusAddress != target.address || ackAddress != target.address) {
            return "vend frame addresses must match"
        }
        return null
    }

    private fun plainVendUnsupportedReason(plan: CommandPlan): String? {
        // Same checks as the encrypted variant without the key frame: three frames of normalized
        // lengths 8, 8 and 10 in status, ACK, open order.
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
     * Always reports VendErrorCode.NO_ACK whatever phase failed; the failure text goes into both
     * message fields.
     */
    private fun postVendFailure(target: Kkit808CommandBuilder.ChannelTarget, failure: String) {
        // Slot ids are numbered in blocks of 100 per board address.
        val slotId = (target.address - 1) * 100 + target.motorIndex + 1
        val error = VendErrorCode.NO_ACK
        BoardRuntime.emit(
            BoardEvent.VendCallback(
                driverId = protocol.variant.driverId,
                channel = slotId.toString(),
                success = false,
                code = error.wireCode,
                message = failure,
                failure = VendFailure(
                    vendErrorCode = error,
                    profileId = protocol.variant.driverId,
                    message = failure,
                ),
            ),
        )
    }

    /**
     * Runs on the worker thread and holds lifecycleLock through close, open and the 100 ms pause,
     * so sends, command registration and shutdown wait until it returns; it does nothing once
     * shutdown is set.
     */
    private fun reopenPort(port: String) {
        synchronized(lifecycleLock) {
            if (shutdown.get()) return
            try {
                BoardSerialFacade.close(port)
                val status = BoardSerialFacade.open(port, protocol.baudRate)
                // A non-zero open status is only logged; the retry loop goes on and sends on the
                // port anyway.
                if (status != 0) {
                    BoardLog.e(TAG, "Kkit808 serial reopen failed: port=$port, status=$status")
                }
                Thread.sleep(SERIAL_REOPEN_DELAY_MS)
            } catch (e: Exception) {
                BoardLog.e(TAG, "Kkit808 serial reopen failed: port=$port, message=${e.message}", e)
            }
        }
    }

    /**
     * Delegates to Kkit808Parser with the board address the reply must carry.
     */
    internal fun isAckResponse(frame: String, expectedAddress: Int): Boolean =
        Kkit808Parser.isAckResponse(frame, expectedAddress)

    /**
     * An empty plan is never a configuration plan; every frame must carry command code 7.
     */
    private fun isConfigurationPlan(plan: CommandPlan): Boolean =
        plan.frames.isNotEmpty() && plan.frames.all {
            Kkit808CommandBuilder.commandCode(it.hex) == 7
        }

    /**
     * Only the modes are tested, so a plan with these modes but wrong frames still takes the vend
     * path and is rejected by unsupportedReason.
     */
    private fun isVendStartPlan(plan: CommandPlan): Boolean =
        plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND &&
            plan.responseMode == ResponseMode.ACK

    companion object {
        private const val TAG = "Kkit808CommandRuntime"

        /**
         * Only the first finisher of a command acts; a failure message is logged and emitted as a
         * vend failure, while a null message ends the command silently. flag is passed to
         * finishCommand as keepResult.
         */
        internal fun finishExecute(
            completed: AtomicBoolean,
            listener: Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>,
            runtime: Kkit808CommandRuntime,
            retryRunnable: Ref.ObjectRef<Runnable?>,
            timeoutRunnable: Ref.ObjectRef<Runnable?>,
            target: Kkit808CommandBuilder.ChannelTarget,
            cancelCommand: Ref.ObjectRef<(() -> Unit)?>,
            message: String? = null,
            flag: Boolean = false,
        ) {
            if (!release(completed, listener, runtime, retryRunnable, timeoutRunnable, cancelCommand, flag)) return
            if (message != null) {
                BoardLog.e(TAG, message)
                runtime.postVendFailure(target, message)
            }
        }

        /**
         * Always releases with keepResult false, then hands the result to onComplete on success as
         * well as failure.
         */
        internal fun finishConfiguration(
            completed: AtomicBoolean,
            listener: Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>,
            runtime: Kkit808CommandRuntime,
            retryRunnable: Ref.ObjectRef<Runnable?>,
            onComplete: (BoardCommandResult) -> Unit,
            cancelCommand: Ref.ObjectRef<(() -> Unit)?>,
            result: BoardCommandResult,
            loggedMessage: String? = null,
        ) {
            if (!release(completed, listener, runtime, retryRunnable, null, cancelCommand, keepResult = false)) return
            if (loggedMessage != null) BoardLog.e(TAG, loggedMessage)
            onComplete(result)
        }

        /**
         * Ends a command once: unhooks its listener, drops its pending retry and timeout, finishes
         * the session and clears its cancellation. False when the command had already ended.
         */
        private fun release(
            completed: AtomicBoolean,
            listener: Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>,
            runtime: Kkit808CommandRuntime,
            retryRunnable: Ref.ObjectRef<Runnable?>,
            timeoutRunnable: Ref.ObjectRef<Runnable?>?,
            cancelCommand: Ref.ObjectRef<(() -> Unit)?>,
            keepResult: Boolean,
        ): Boolean {
            // The compareAndSet lets only the first ending act, whichever path reaches it first:
            // retry cap, timeout, cancellation, start failure or the listener.
            if (!completed.compareAndSet(false, true)) return false
            listener.element?.let(BoardSerialFacade::removeOnDataReceived)
            // Skipped when the handler was never created, so release cannot start the worker
            // thread.
            if (runtime.workerHandlerDelegate.isInitialized()) {
                retryRunnable.element?.let(runtime.workerHandlerDelegate.value::removeCallbacks)
                timeoutRunnable?.element?.let(runtime.workerHandlerDelegate.value::removeCallbacks)
            }
            runtime.protocol.sessionState.finishCommand(keepResult)
            synchronized(runtime.lifecycleLock) {
                // The identity check keeps a later command's cancel action in place if this one
                // finishes late.
                if (runtime.activeCancellation === cancelCommand.element) {
                    runtime.activeCancellation = null
                }
            }
            return true
        }

        /**
         * The check and the write share lifecycleLock, so no frame goes out during a reopen or
         * after shutdown sets its flag.
         */
        internal fun sendIfActive(runtime: Kkit808CommandRuntime, completed: AtomicBoolean, port: String, hex: String): Boolean =
            synchronized(runtime.lifecycleLock) {
                if (!completed.get() && !runtime.shutdown.get()) {
                    sendHex(port, hex)
                    true
                } else {
                    false
                }
            }

        /**
         * Removing first leaves exactly one pending copy of the retry, so one response window
         * never holds two resends.
         */
        internal fun scheduleRetry(runtime: Kkit808CommandRuntime, retryRunnable: Ref.ObjectRef<Runnable?>, delayMs: Long) {
            runtime.workerHandler.removeCallbacks(retryRunnable.element!!)
            runtime.workerHandler.postDelayed(retryRunnable.element!!, delayMs)
        }
        /**
         * Values stored in the shared phase ref; the timeout message prints this number.
         */
        private const val PHASE_WAIT_IDLE = 0
        private const val PHASE_WAIT_PREFLIGHT_ACK = 1
        private const val PHASE_WAIT_KEY_ACK = 2
        private const val PHASE_WAIT_OPEN_ACK = 3
        private const val PHASE_WAIT_RESULT = 4
        private const val PHASE_WAIT_RESULT_ACK = 5
        private const val PHASE_WAIT_FINAL_IDLE = 6
        /**
         * Per-phase wait before the retry Runnable resends; the whole handshake is bounded
         * separately by plan.timeoutMs.
         */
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

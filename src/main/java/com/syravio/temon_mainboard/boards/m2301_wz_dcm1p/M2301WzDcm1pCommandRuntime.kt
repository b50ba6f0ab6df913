/*
 * Runs vend commands in two stages over serial ports, and hands every other plan to a
 * BusinessPollingCommandRuntime. The vend stage first writes one frame to the board on the main
 * port and waits for its acknowledgement. For legacy-only vends it then polls box status on the
 * main port. Otherwise it starts a motor controller on the secondary port and polls that motor's
 * state until the readings settle. At most one vend is held in `active` under `lock`, and every
 * timer and serial callback checks `isActive` against the vend it captured, so callbacks that
 * arrive late do nothing. `finish` is the single exit that frees the slot, unregisters the
 * listener, cancels timers, completes the deferred result and emits the callback.
 */
package com.syravio.temon_mainboard.boards.m2301_wz_dcm1p

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BusinessPollingCommandRuntime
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
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean

/**
 * M2301 device-dispatch + WzDCM1P lift vend runtime.
 */
class M2301WzDcm1pCommandRuntime(
    private val protocol: M2301WzDcm1pProtocol,
    private val timing: Timing = Timing(),
) : BoardCommandExecutor {

    /**
     * Kept as a `Lazy` object rather than a delegate so that `shutdown` can check `isInitialized`
     * and skip creating a thread just to quit it.
     */
    private val thread = lazy { CoroutineHandlerThread("m2301-wz-dcm1p-runtime").apply { start() } }
    /**
     * Every timeout and poll is posted here, so they all run one at a time on the runtime thread;
     * the first access starts that thread.
     */
    private val handler by lazy { CoroutineHandler(thread.value.looper) }
    /**
     * Set once by `shutdown`; after that `execute` returns START_FAILED and `isActive` is false
     * for every vend.
     */
    private val closed = AtomicBoolean(false)
    private val lock = Any()
    /**
     * The vend in progress, or null when idle; it is read and written only under `lock` and
     * compared by identity.
     */
    private var active: ActiveVend? = null
    private val directRuntime = BusinessPollingCommandRuntime()

    /**
     * Returns null when the plan can run, otherwise a short reason; vend plans are validated here
     * and all other plans are judged by the direct runtime.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "no frames"
        if (plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND && plan.responseMode == ResponseMode.STREAM_STATE) {
            val operation = plan.runtimeData as? M2301WzVendOperation ?: return "missing vend operation"
            // `execute` sends only the first frame, so a vend plan must carry exactly one
            // non-blank main-port frame.
            if (plan.frames.size != 1 || plan.frames[0].portRole != PortRole.MAIN || plan.frames[0].hex.isBlank()) {
                return "invalid M2301 vend plan"
            }
            // Example: address 0 or channel 101 yields "invalid vend target".
            if (operation.address !in 1..247 || operation.channel !in 1..100) return "invalid vend target"
            // Legacy-only vends never talk to the motor controller, so their motor address is not
            // checked.
            if (!operation.legacyM2301Only && operation.dcmMotorAddress !in 1..32) return "WzDCM1P motor address must be 1..32"
            return null
        }
        return directRuntime.unsupportedReason(plan)
    }

    override suspend fun awaitCompletion(): BoardCommandResult? {
        // The deferred is read under the lock but awaited outside it, so `finish` can take the
        // lock meanwhile; with no vend active, the direct runtime's result is awaited instead.
        synchronized(lock) { active?.completion }?.await()?.let { return it }
        return directRuntime.awaitCompletion()
    }

    override fun cancelActive() {
        // Takes a snapshot under the lock; `finish` checks identity again, so if a timer finishes
        // the vend first, this call adds only the stop frame and emits nothing.
        val vend = synchronized(lock) { active }
        if (vend != null) {
            sendStop(vend)
            finish(vend, BoardCommandResult.START_FAILED, null)
        }
        directRuntime.cancelActive()
    }
    /**
     * Maps MAIN to the given port and every other role to null, so a non-legacy vend through this
     * overload returns START_FAILED for lack of a secondary port.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult = execute({ role -> if (role == PortRole.MAIN) port else null }, plan)

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (closed.get()) return BoardCommandResult.START_FAILED
        if (!isVend(plan)) return directRuntime.execute(portResolver, plan)
        val operation = plan.runtimeData as? M2301WzVendOperation ?: return BoardCommandResult.INVALID_ARGUMENT

        val mainPort = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() } ?: return BoardCommandResult.START_FAILED
        // A missing or blank secondary port fails before anything is claimed or registered.
        val dcmPort = if (operation.legacyM2301Only) null else portResolver(PortRole.SECONDARY)?.takeIf { it.isNotBlank() } ?: return BoardCommandResult.START_FAILED
        val m2301Frame = plan.frames.firstOrNull()?.hex ?: return BoardCommandResult.INVALID_ARGUMENT
        val vend = ActiveVend(operation, mainPort, dcmPort, m2301Frame, CompletableDeferred())
        // Claims the slot atomically; a second vend that arrives while one runs gets
        // COMMAND_RUNNING and leaves nothing registered.
        synchronized(lock) {
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
        }

        // Bytes are sorted by port name into this vend's accumulator, which returns only complete
        // frames and keeps partial ones buffered for the next chunk.
        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(portName: String?, data: ByteArray?, size: Int) {
                if (!isActive(vend) || data == null || size <= 0) return
                // Trims the copy to the reported size; `coerceIn` keeps a size larger than the
                // array from overrunning it.
                val copy = data.copyOf(size.coerceIn(0, data.size))
                when (portName) {
                    vend.mainPort -> {
                        vend.frames.appendM2301(copy).forEach { frame -> handleM2301(vend, frame) }
                    }
                    vend.dcmPort -> {
                        vend.frames.appendWz(copy).forEach { frame -> handleDcm(vend, frame) }
                    }
                    else -> Unit
                }
            }
        }
        vend.listener = listener
        // The listener is registered before anything is sent, so a fast acknowledgement cannot
        // arrive unheard.
        BoardSerialFacade.onDataReceived(listener)

        val overallTimeout = Runnable {
            if (isActive(vend)) {
                finish(vend, BoardCommandResult.START_FAILED,
                    failure(vend, 257, VendErrorCode.RESULT_TIMEOUT, "出货结果超时"))
            }
        }
        vend.overallTimeout = overallTimeout
        // Bounds the whole vend. Example: plan timeout 5000 ms with the default 8000 ms motor
        // timeout arms an 8000 ms limit.
        handler.postDelayed(overallTimeout, maxOf(plan.timeoutMs, timing.dcmTimeoutMs))
        // When the send fails, `sendM2301` has already called `finish`, so the slot, listener and
        // timers are released.
        if (!sendM2301(vend)) return BoardCommandResult.START_FAILED
        return BoardCommandResult.SENT
    }

    override fun shutdown() {
        // The compare-and-set makes repeated calls no-ops; the order is cancel the vend, stop the
        // direct runtime, clear queued callbacks, then quit the thread.
        if (!closed.compareAndSet(false, true)) return
        cancelActive()
        directRuntime.shutdown()
        if (thread.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
            thread.value.quitCompat()
        }
    }

    // ---- M2301 phase ----

    private fun sendM2301(vend: ActiveVend): Boolean {
        if (!isActive(vend)) return false
        // The phase is set before sending so an acknowledgement that arrives at once is matched
        // against the right stage.
        vend.phase = Phase.M2301_ACK
        vend.attempts++
        if (!sendHex(vend.mainPort, vend.m2301Frame)) {
            finish(vend, BoardCommandResult.START_FAILED,
                failure(vend, 258, VendErrorCode.SEND_FAILED, "M2301出货指令发送失败"))
            return false
        }
        armStageTimeout(vend, Phase.M2301_ACK, timing.m2301AckTimeoutMs)
        return true
    }

    /**
     * Frames that do not parse for the current phase and board address are dropped silently.
     */
    private fun handleM2301(vend: ActiveVend, data: ByteArray) {
        if (!isActive(vend)) return
        when (vend.phase) {
            Phase.M2301_ACK -> {
                if (!M2301WzDcm1pFrames.parseM2301WriteAck(data, vend.operation.address)) return
                // Cancelling here keeps the pending acknowledgement timer from reporting NO_ACK
                // after a valid reply.
                cancelStageTimeout(vend)
                if (vend.operation.legacyM2301Only) {
                    vend.phase = Phase.M2301_BOX_STATUS
                    // Starts the 15 000 ms box-status window; the first query goes out 1000 ms
                    // after the acknowledgement.
                    vend.statusPollStartedAt = nowMs()
                    handler.postDelayed({ pollM2301BoxStatus(vend) }, LEGACY_INITIAL_STATUS_DELAY_MS)
                } else {
                    sendDcmControl(vend)
                }
            }
            Phase.M2301_BOX_STATUS -> {
                val status = M2301WzDcm1pFrames.parseM2301BoxStatus(data, vend.operation.address) ?: return
                // A first value of 0 ends in success, reporting the second value as status.
                // Anything else schedules another query 800 ms later, so polling continues only
                // while replies arrive and a silent board is caught by the overall timeout.
                if (status.first == LEGACY_BOX_OPEN_STATUS) {
                    finish(vend, BoardCommandResult.SENT, success(vend, status.second))
                } else {
                    handler.postDelayed({ pollM2301BoxStatus(vend) }, timing.m2301StatusPollIntervalMs)
                }
            }
            Phase.M2301_STATUS -> {
                val status = M2301WzDcm1pFrames.parseM2301Status(data, vend.operation.address) ?: return
                val state = status.first
                val fault = status.second
                // State 2 with fault 0 succeeds, state 3 or 4 or any nonzero fault fails, and any
                // other state polls again.
                if (state == M2301_SUCCESS_STATE && fault == 0) {
                    finish(vend, BoardCommandResult.SENT, success(vend, state))
                } else if (state == M2301_FAILURE_STATE || state == M2301_LIFT_FAILURE_STATE || fault != 0) {
                    finish(vend, BoardCommandResult.START_FAILED, m2301Failure(vend, state, fault))
                } else {
                    handler.postDelayed({ pollM2301Status(vend) }, timing.m2301StatusPollIntervalMs)
                }
            }
            else -> Unit
        }
    }

    private fun pollM2301Status(vend: ActiveVend) {
        if (!isActive(vend) || vend.phase != Phase.M2301_STATUS) return
        // Measured from `statusPollStartedAt` with a 15 000 ms limit; the overall timeout, at
        // least 8000 ms from `execute`, can fire sooner unless the plan timeout is longer.
        if (nowMs() - vend.statusPollStartedAt > M2301_STATUS_TIMEOUT_MS) {
            finish(vend, BoardCommandResult.START_FAILED,
                failure(vend, 259, VendErrorCode.RESULT_TIMEOUT, "M2301出货状态超时"))
            return
        }
        sendHex(vend.mainPort, M2301WzDcm1pFrames.hex(M2301WzDcm1pFrames.m2301ReadStatus(vend.operation.address)))
    }

    private fun pollM2301BoxStatus(vend: ActiveVend) {
        if (!isActive(vend) || vend.phase != Phase.M2301_BOX_STATUS) return
        if (nowMs() - vend.statusPollStartedAt > M2301_STATUS_TIMEOUT_MS) {
            finish(vend, BoardCommandResult.START_FAILED,
                failure(vend, 259, VendErrorCode.RESULT_TIMEOUT, "旧设备货门状态超时"))
            return
        }
        sendHex(vend.mainPort, M2301WzDcm1pFrames.hex(M2301WzDcm1pFrames.m2301ReadBoxStatus(vend.operation.address, vend.operation.channel)))
    }

    // ---- WzDCM1P phase ----

    private fun sendDcmControl(vend: ActiveVend) {
        val port = vend.dcmPort
        if (port == null) {
            finish(vend, BoardCommandResult.START_FAILED,
                failure(vend, 260, VendErrorCode.CHANNEL_ROUTE_UNAVAILABLE, "WzDCM1P串口未配置"))
            return
        }
        vend.phase = Phase.DCM_CONTROL_ACK
        // Resets `attempts` so the retry budget counts only motor-controller sends, not the
        // main-port send.
        vend.attempts = 0
        sendDcmAttempt(vend, port)
    }

    private fun sendDcmAttempt(vend: ActiveVend, port: String) {
        if (!isActive(vend)) return
        // Counted before sending; with the default `dcmMaxRetries` of 5, `retryDcmOrFail` allows
        // sends while attempts <= 5, giving six sends in all.
        vend.attempts++
        val command = M2301WzDcm1pFrames.wzOutputTimerForward(
            vend.operation.dcmMotorAddress,
            3000,
        )
        if (!sendHex(port, M2301WzDcm1pFrames.hex(command))) {
            retryDcmOrFail(vend, "WzDCM1P控制指令发送失败")
            return
        }
        // When this fires with no acknowledgement, `armStageTimeout` routes to `retryDcmOrFail`
        // instead of failing at once.
        armStageTimeout(vend, Phase.DCM_CONTROL_ACK, DCM_CONTROL_ACK_TIMEOUT_MS)
    }

    private fun handleDcm(vend: ActiveVend, data: ByteArray) {
        if (!isActive(vend)) return
        when (vend.phase) {
            Phase.DCM_CONTROL_ACK -> {
                if (!M2301WzDcm1pFrames.parseWzControlAck(data, vend.operation.dcmMotorAddress)) return
                cancelStageTimeout(vend)
                // Resets the run's timing fields so readings from an earlier attempt cannot count
                // toward stability; `elapsed` in `handleDcmStatus` is measured from this
                // acknowledgement.
                vend.phase = Phase.DCM_STATUS
                vend.dcmStartedAt = nowMs()
                vend.hasReachedTarget = false
                vend.lastState3At = 0L
                vend.lastForwardAt = 0L
                handler.postDelayed({ pollDcmStatus(vend) }, timing.dcmInitialPollDelayMs)
            }
            Phase.DCM_STATUS -> {
                val state = M2301WzDcm1pFrames.parseWzStatus(data, vend.operation.dcmMotorAddress) ?: return
                handleDcmStatus(vend, state)
            }
            else -> Unit
        }
    }

    private fun handleDcmStatus(vend: ActiveVend, state: Int) {
        val elapsed = nowMs() - vend.dcmStartedAt
        // Any other reading ends the current open-circuit run.
        if (state != DCM_STATE_MOTOR_OPEN) vend.firstOpenAt = 0L
        when {
            // Succeeds only after 2000 ms since the acknowledgement and 500 ms of this state
            // without a break. Example with 300 ms polls: first seen at elapsed 1800, success at
            // the first reading at or past 2300.
            state == DCM_STATE_POSITION_REACHED -> {
                vend.hasReachedTarget = true
                if (vend.lastState3At == 0L) vend.lastState3At = nowMs()
                if (elapsed >= DCM_MIN_RUN_MS && nowMs() - vend.lastState3At >= DCM_STATE3_STABLE_MS) {
                    finish(vend, BoardCommandResult.SENT, success(vend, state))
                    return
                }
            }
            // This state succeeds only after 6000 ms of run time and 3000 ms of this state without
            // a break; it also marks the target as reached for the open-circuit check.
            state == DCM_STATE_FORWARD -> {
                vend.hasReachedTarget = true
                if (vend.lastForwardAt == 0L) vend.lastForwardAt = nowMs()
                if (elapsed >= DCM_FORWARD_SUCCESS_AFTER_MS && nowMs() - vend.lastForwardAt >= DCM_TARGET_DURATION_MS) {
                    finish(vend, BoardCommandResult.SENT, success(vend, state))
                    return
                }
            }
            // Either limit state ends the vend in success at once.
            state == DCM_STATE_LIMIT_FORWARD || state == DCM_STATE_LIMIT_REVERSE -> {
                vend.hasReachedTarget = true
                finish(vend, BoardCommandResult.SENT, success(vend, state))
                return
            }
            state == DCM_STATE_MOTOR_OPEN -> {
                if (vend.firstOpenAt == 0L) vend.firstOpenAt = nowMs()
                // An open circuit that persists early in the run means the motor never started.
                if (elapsed < DCM_START_FAIL_WINDOW_MS && nowMs() - vend.firstOpenAt > DCM_START_FAIL_AFTER_MS) {
                    finish(vend, BoardCommandResult.START_FAILED,
                        failure(vend, state, VendErrorCode.MOTOR_DISCONNECTED, "WzDCM1P电机持续开路"))
                    return
                }
                // Open circuit after the target was reached counts as success once the run passes
                // 6000 ms.
                if (vend.hasReachedTarget && elapsed >= DCM_OPEN_STATE_SUCCESS_AFTER_MS) {
                    finish(vend, BoardCommandResult.SENT, success(vend, state))
                    return
                }
            }
            // The remaining codes 10..17 fail; 0x0B (11) is caught by the branch above and never
            // reaches here.
            state in 10..17 && state != DCM_STATE_MOTOR_OPEN -> {
                finish(vend, BoardCommandResult.START_FAILED, dcmFailure(vend, state))
                return
            }
            else -> {
                // Any other state breaks both stability runs, so they must start again from
                // scratch.
                vend.lastState3At = 0L
                vend.lastForwardAt = 0L
            }
        }
        // Each reading that does not end the vend schedules the next query, so polling again
        // depends on replies arriving.
        handler.postDelayed({ pollDcmStatus(vend) }, timing.dcmPollIntervalMs)
    }

    private fun pollDcmStatus(vend: ActiveVend) {
        if (!isActive(vend) || vend.phase != Phase.DCM_STATUS) return
        // The 8000 ms default run limit counts from the motor acknowledgement, separate from the
        // overall timer started in `execute`.
        if (nowMs() - vend.dcmStartedAt > timing.dcmTimeoutMs) {
            finish(vend, BoardCommandResult.START_FAILED,
                failure(vend, 261, VendErrorCode.RESULT_TIMEOUT, "WzDCM1P运行超时"))
            return
        }
        // Legacy vends have no secondary port, so there is nothing to query.
        val port = vend.dcmPort ?: return
        sendHex(port, M2301WzDcm1pFrames.hex(M2301WzDcm1pFrames.wzQueryStatus(vend.operation.dcmMotorAddress)))
    }

    /**
     * Used both for failed sends and for acknowledgement timeouts; it waits `dcmRetryDelayMs` and
     * then sends again until `attempts` exceeds `dcmMaxRetries`.
     */
    private fun retryDcmOrFail(vend: ActiveVend, message: String) {
        if (!isActive(vend)) return
        if (vend.attempts <= timing.dcmMaxRetries) {
            handler.postDelayed({
                // The vend may end during the delay, so activity is checked again before sending.
                if (!isActive(vend)) return@postDelayed
                val port = vend.dcmPort ?: return@postDelayed
                sendDcmAttempt(vend, port)
            }, timing.dcmRetryDelayMs)
        } else {
            finish(vend, BoardCommandResult.START_FAILED,
                failure(vend, 262, VendErrorCode.NO_ACK, message))
        }
    }

    private fun sendStop(vend: ActiveVend) {
        // Legacy-only vends have no secondary port, so no stop frame is sent for them.
        val port = vend.dcmPort ?: return
        sendHex(port, M2301WzDcm1pFrames.hex(M2301WzDcm1pFrames.wzStop(vend.operation.dcmMotorAddress)))
    }

    private fun finish(vend: ActiveVend, result: BoardCommandResult, callback: BoardEvent.VendCallback?) {
        synchronized(lock) {
            // The identity check under the lock lets only the first caller among timers, listener
            // and cancel perform cleanup; later calls return here.
            if (active !== vend) return
            active = null
        }
        vend.listener?.let { BoardSerialFacade.removeOnDataReceived(it) }
        cancelStageTimeout(vend)
        vend.overallTimeout?.let { handler.removeCallbacks(it) }
        // The deferred completes before the event is emitted, so `awaitCompletion` callers resume
        // with the result even when `callback` is null, as on cancel.
        vend.completion.complete(result)
        if (callback != null) BoardRuntime.emit(callback)
    }

    private fun armStageTimeout(vend: ActiveVend, phase: Phase, delayMs: Long) {
        // Replaces any earlier stage timer; the runnable also checks the phase, so a timer left
        // from a stage that has moved on does nothing.
        cancelStageTimeout(vend)
        val runnable = Runnable {
            if (!isActive(vend) || vend.phase != phase) return@Runnable
            when (phase) {
                Phase.M2301_ACK -> finish(vend, BoardCommandResult.START_FAILED,
                    failure(vend, 263, VendErrorCode.NO_ACK, "M2301未确认出货指令"))
                Phase.DCM_CONTROL_ACK -> retryDcmOrFail(vend, "WzDCM1P未确认控制指令")
                else -> Unit
            }
        }
        vend.stageTimeout = runnable
        handler.postDelayed(runnable, delayMs)
    }

    private fun cancelStageTimeout(vend: ActiveVend) {
        vend.stageTimeout?.let { handler.removeCallbacks(it) }
        vend.stageTimeout = null
    }

    /**
     * False after shutdown or once a different vend, or none, holds the slot.
     */
    private fun isActive(vend: ActiveVend): Boolean = !closed.get() && synchronized(lock) { active === vend }
    private fun isVend(plan: CommandPlan): Boolean = plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND && plan.responseMode == ResponseMode.STREAM_STATE
    private fun success(vend: ActiveVend, status: Int): BoardEvent.VendCallback =
        BoardEvent.VendCallback("m2301_wz_dcm1p", vend.operation.channel.toString(), true, status, "出货成功")

    private fun failure(vend: ActiveVend, status: Int, error: VendErrorCode, message: String): BoardEvent.VendCallback =
        BoardEvent.VendCallback(
            "m2301_wz_dcm1p",
            vend.operation.channel.toString(),
            false,
            status,
            message,
            VendFailure(error, status, "m2301_wz_dcm1p", message),
        )

    /**
     * Reports the fault code when nonzero, else the state. Example: state 3 with fault 0 gives
     * status 3 and BOARD_REPORTED_FAILURE; fault 5 gives status 5 and DROP_NOT_DETECTED.
     */
    private fun m2301Failure(vend: ActiveVend, state: Int, fault: Int): BoardEvent.VendCallback {
        val error = when {
            fault == 2 || fault == 3 -> VendErrorCode.MOTOR_OVERCURRENT
            fault == 4 -> VendErrorCode.MOTOR_NO_STOP_SIGNAL
            fault == 5 || fault == 6 -> VendErrorCode.DROP_NOT_DETECTED
            fault == 8 -> VendErrorCode.NO_ACK
            fault in 10..14 -> VendErrorCode.LIFT_FAILURE
            else -> VendErrorCode.BOARD_REPORTED_FAILURE
        }
        return failure(vend, fault.takeIf { it != 0 } ?: state, error, "M2301出货失败：状态=$state 故障=$fault")
    }

    /**
     * Maps motor-controller state codes to vend error codes, and passes the raw state through as
     * the failure status.
     */
    private fun dcmFailure(vend: ActiveVend, state: Int): BoardEvent.VendCallback {
        val error = when (state) {
            10 -> VendErrorCode.MOTOR_TIMEOUT
            11 -> VendErrorCode.MOTOR_DISCONNECTED
            12, 16 -> VendErrorCode.MOTOR_OVERCURRENT
            13, 14, 15 -> VendErrorCode.MOTOR_NO_STOP_SIGNAL
            17 -> VendErrorCode.PICKUP_DOOR_FAILURE
            else -> VendErrorCode.BOARD_REPORTED_FAILURE
        }
        return failure(vend, state, error, "WzDCM1P电机故障：状态=$state")
    }

    /**
     * A monotonic clock in milliseconds that is unaffected by wall-clock changes; 0 serves as the
     * "unset" marker for the timestamp fields in `ActiveVend`.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000L

    /**
     * Defaults, all in milliseconds except the retry count; `dcmTimeoutMs` also sets the lower
     * bound of the overall timeout in `execute`.
     */
    data class Timing(
        val m2301AckTimeoutMs: Long = 1_500L,
        val m2301StatusPollIntervalMs: Long = 800L,
        val dcmInitialPollDelayMs: Long = 200L,
        val dcmPollIntervalMs: Long = 300L,
        val dcmTimeoutMs: Long = 8_000L,
        val dcmRetryDelayMs: Long = 1_000L,
        val dcmMaxRetries: Int = 5,
    )

    enum class Phase { M2301_ACK, M2301_STATUS, M2301_BOX_STATUS, DCM_CONTROL_ACK, DCM_STATUS }

    /**
     * State for one vend, mutated from the runtime thread and from the serial listener; it is a
     * data class, but the runtime compares instances by identity.
     */
    data class ActiveVend(
        val operation: M2301WzVendOperation,
        val mainPort: String,
        val dcmPort: String?,
        val m2301Frame: String,
        val completion: CompletableDeferred<BoardCommandResult>,
        val frames: M2301WzDcm1pFrameAccumulator = M2301WzDcm1pFrameAccumulator(),
        var phase: Phase = Phase.M2301_ACK,
        var attempts: Int = 0,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var stageTimeout: Runnable? = null,
        var overallTimeout: Runnable? = null,
        var statusPollStartedAt: Long = 0L,
        var dcmStartedAt: Long = 0L,
        var firstOpenAt: Long = 0L,
        var lastState3At: Long = 0L,
        var lastForwardAt: Long = 0L,
        var hasReachedTarget: Boolean = false,
    )

    private companion object {
        private const val LEGACY_BOX_OPEN_STATUS = 0
        private const val M2301_SUCCESS_STATE = 0x02
        private const val M2301_FAILURE_STATE = 0x03
        private const val M2301_LIFT_FAILURE_STATE = 0x04
        private const val LEGACY_INITIAL_STATUS_DELAY_MS = 1_000L
        private const val M2301_STATUS_TIMEOUT_MS = 15_000L

        /**
         * Motor-controller state codes, compared against the values returned by `parseWzStatus`.
         */
        private const val DCM_STATE_POSITION_REACHED = 0x03
        private const val DCM_STATE_FORWARD = 0x01
        private const val DCM_STATE_LIMIT_FORWARD = 0x04
        private const val DCM_STATE_LIMIT_REVERSE = 0x05
        private const val DCM_STATE_MOTOR_OPEN = 0x0B
        private const val DCM_STATE_FAILURE = 0x03
        private const val DCM_STATE_LIFT_FAILURE = 0x04

        /**
         * Run-time thresholds in milliseconds used by `handleDcmStatus`, each measured from the
         * motor acknowledgement or from the first reading of a state.
         */
        private const val DCM_MIN_RUN_MS = 2_000L
        private const val DCM_TARGET_DURATION_MS = 3_000L
        private const val DCM_FORWARD_SUCCESS_AFTER_MS = 6_000L
        private const val DCM_START_FAIL_WINDOW_MS = 4_000L
        private const val DCM_START_FAIL_AFTER_MS = 1_500L
        private const val DCM_OPEN_STATE_SUCCESS_AFTER_MS = 6_000L
        private const val DCM_STATE3_STABLE_MS = 500L

        private const val DCM_CONTROL_ACK_TIMEOUT_MS = 1_500L
    }
}

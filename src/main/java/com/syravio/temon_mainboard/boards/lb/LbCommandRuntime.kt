/*
 * Runs an LB vend as a reply-driven state machine and hands every other plan to a plain
 * BoardCommandRuntime. execute checks the three-frame plan, registers one ActiveVend under the
 * lock, attaches a serial listener and an overall timeout, then sends the query-id frame. Each
 * matching reply moves handle through QUERY_ID, START (sent twice for channels of type 0) and
 * QUERY_STATUS polling, and sendAttempt resends the current frame on each ack timeout. finish is
 * the shared exit: it frees the active slot, detaches the listener and timers, completes the
 * deferred and emits a VendCallback that callers read through awaitCompletion.
 */
package com.syravio.temon_mainboard.boards.lb

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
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
import kotlinx.coroutines.CompletableDeferred

internal class LbCommandRuntime(
    private val protocol: LbProtocol,
    private val timing: Timing = Timing(),
    private val driverId: String = "lb"
) : BoardCommandExecutor {
    /**
     * Defaults for the repeat delay and attempt count come from the companion constants; all
     * delays are posted on the runtime's own handler thread.
     */
    data class Timing(
        val ackTimeoutMs: Long = 1_500L,
        val vendTimeoutMs: Long = 11_000L,
        val noFeedbackRepeatDelayMs: Long = NO_FEEDBACK_REPEAT_DELAY_MS,
        val maxAttempts: Int = MAX_ATTEMPTS
    )

    /**
     * REPEAT_DELAY sends no frame, so handle ignores replies that arrive while in it.
     */
    internal enum class Phase { QUERY_ID, START, REPEAT_DELAY, QUERY_STATUS }

    /**
     * Per-vend mutable state changed by beginStage and sendAttempt; callbacks compare it by
     * identity against active to tell whether they still belong to the running vend.
     */
    internal data class ActiveVend(
        val port: String,
        val channel: Int,
        val address: Int,
        val infraredMode: Int,
        val channelType: Int,
        val queryId: String,
        val start: String,
        val queryStatus: String,
        val completion: CompletableDeferred<BoardCommandResult>,
        var phase: Phase = Phase.QUERY_ID,
        var stageFrame: String = queryId,
        var attempts: Int = 0,
        var startResponses: Int = 0,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var stageTimeout: Runnable? = null,
        var overallTimeout: Runnable? = null
    )

    private val directRuntime = BoardCommandRuntime()
    /**
     * Lazy, so the thread starts only on first use; shutdown checks isInitialized so that it does
     * not start the thread just to stop it.
     */
    private val thread = lazy { CoroutineHandlerThread("lb-runtime").also { it.start() } }
    private val handler = lazy { CoroutineHandler(thread.value.looper) }
    private val stopped = AtomicBoolean(false)
    /**
     * Guarded by lock and holds at most one vend at a time.
     */
    private var active: ActiveVend? = null
    /**
     * Not cleared by finish, so awaitCompletion still returns the last vend's result after active
     * is reset.
     */
    private var completion: CompletableDeferred<BoardCommandResult>? = null
    private val lock = Any()

    /**
     * A vend plan must have exactly three non-blank frames, all on the MAIN port.
     */
    override fun unsupportedReason(plan: CommandPlan): String? = if (isVend(plan))
        if (plan.frames.size == 3 && plan.frames.all { it.portRole == PortRole.MAIN && it.hex.isNotBlank() }) null
        else "invalid LB vend plan"
    else directRuntime.unsupportedReason(plan)

    /**
     * Only the MAIN role resolves, to the given port; every other role gets null.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult = execute({ role -> if (role == PortRole.MAIN) port else null }, plan)

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        if (unsupportedReason(plan) != null) return BoardCommandResult.UNSUPPORTED
        if (!isVend(plan)) return directRuntime.execute(portResolver, plan)
        val port = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() } ?: return BoardCommandResult.START_FAILED
        val operation = plan.runtimeData as? LbVendOperation ?: return BoardCommandResult.INVALID_ARGUMENT
        val query = protocol.decodeFrame(plan.frames[0].hex) ?: return BoardCommandResult.INVALID_ARGUMENT
        val start = protocol.decodeFrame(plan.frames[1].hex) ?: return BoardCommandResult.INVALID_ARGUMENT
        val status = protocol.decodeFrame(plan.frames[2].hex) ?: return BoardCommandResult.INVALID_ARGUMENT
        // The decoded frames must carry commands 1, 5 and 3 in that order and share one address,
        // meaning their address set has size 1.
        if (query.command != 1 || start.command != 5 || status.command != 3 ||
            setOf(query.address, start.address, status.address).size != 1) return BoardCommandResult.INVALID_ARGUMENT
        // infraredMode is taken from start data byte 2 and channelType from byte 1.
        val vend = ActiveVend(
            port,
            operation.channel,
            query.address,
            start.data[2],
            start.data[1],
            query.hex,
            start.hex,
            status.hex,
            CompletableDeferred()
        )
        // Checking and setting under one lock keeps two concurrent execute calls from both
        // registering a vend.
        synchronized(lock) {
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
            completion = vend.completion
        }
        // Starts framing fresh so bytes left over from an earlier exchange are not joined to this
        // vend's replies.
        protocol.resetRuntimeDecoder()
        val data = object : BoardSerialFacade.OnDataReceivedListener {
                override fun onDataReceived(port: String?, data: ByteArray?, size: Int) {
                    // Drops bytes from other ports and any that arrive after this vend has
                    // finished.
                    if (port != vend.port || data == null || !isActive(vend)) return
                    for (frame in protocol.acceptBytes(data, size)) handle(vend, frame)
                }
            }
        vend.listener = data
        BoardSerialFacade.onDataReceived(data)
        // Counts from registration across every stage, status polling included, and ends the vend
        // with TIMEOUT_CODE.
        vend.overallTimeout = Runnable {
            if (isActive(vend)) finish(
                vend,
                BoardCommandResult.START_FAILED,
                failure(vend, TIMEOUT_CODE, VendErrorCode.RESULT_TIMEOUT, "出货结果超时")
            )
        }
        handler.value.postDelayed(vend.overallTimeout!!, timing.vendTimeoutMs)
        // SENT only means the first frame went out; the vend's final outcome arrives through
        // awaitCompletion.
        return if (beginStage(vend, Phase.QUERY_ID, vend.queryId)) BoardCommandResult.SENT
        else BoardCommandResult.START_FAILED
    }

    /**
     * Returns SENT at once if no vend has ever been registered.
     */
    override suspend fun awaitCompletion(): BoardCommandResult =
        synchronized(lock) { completion }?.await() ?: BoardCommandResult.SENT

    override fun cancelActive() {
        // Cancelling passes a null event, so no VendCallback is emitted.
        synchronized(lock) { active }?.let { finish(it, BoardCommandResult.START_FAILED, null) }
        directRuntime.cancelActive()
    }

    override fun shutdown() {
        // compareAndSet makes shutdown run only once.
        if (!stopped.compareAndSet(false, true)) return
        cancelActive(); directRuntime.shutdown()
        if (handler.isInitialized()) handler.value.removeCallbacksAndMessages(null)
        if (thread.isInitialized()) thread.value.quitCompat()
    }

    private fun isVend(plan: CommandPlan): Boolean =
        plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND && plan.responseMode == ResponseMode.STREAM_STATE

    /**
     * A reply with a foreign address or an unexpected command changes nothing, so the stage
     * timeout stays armed and resends the frame.
     */
    private fun handle(vend: ActiveVend, frame: LbFrame) {
        if (frame.address != vend.address) return
        when (vend.phase) {
            Phase.QUERY_ID -> if (frame.command == 1) beginStage(vend, Phase.START, vend.start)
            Phase.START -> if (frame.command == 5) {
                cancelStageTimeout(vend)
                // Example for channelType 0: the first reply sets startResponses to 1 and
                // schedules a resend. The second reply sets it to 2, and the vend moves on to
                // QUERY_STATUS.
                vend.startResponses += 1
                // Channels without feedback get the start command a second time after a short delay.
                if (vend.channelType == 0 && vend.startResponses < 2) {
                    vend.phase = Phase.REPEAT_DELAY
                    handler.value.postDelayed({
                        // The phase check drops the resend if the vend has finished or left
                        // REPEAT_DELAY during the wait.
                        if (isActive(vend) && vend.phase == Phase.REPEAT_DELAY) beginStage(vend, Phase.START, vend.start)
                    }, timing.noFeedbackRepeatDelayMs)
                } else beginStage(vend, Phase.QUERY_STATUS, vend.queryStatus)
            }
            Phase.QUERY_STATUS -> if (frame.command == 3) {
                // An unparseable status leaves the stage timeout running, so the query is sent
                // again.
                val status = LbParser.status(frame) ?: return
                // While the state code equals RUNNING_STATE, the query is resent at once and the
                // attempt count resets, so polling stops only on a final state or the overall
                // timeout.
                if (status.protocolStateCode == RUNNING_STATE) {
                    beginStage(vend, Phase.QUERY_STATUS, vend.queryStatus); return
                }
                val protocol = status.protocolCode ?: return
                // Order of checks: a nonzero protocol code fails first. Otherwise, a
                // feedback-capable infrared mode with detection code 0 fails. Anything else
                // succeeds. Example: protocol 0, infraredMode 1 and detection 0 give DROP_CODE
                // 259.
                val (result, event) = if (protocol != 0) BoardCommandResult.START_FAILED to protocolFailure(vend, protocol)
                else if (vend.infraredMode != NO_FEEDBACK_TYPE && status.protocolDetectionCode == 0)
                    BoardCommandResult.START_FAILED to failure(vend, DROP_CODE, VendErrorCode.DROP_NOT_DETECTED, "未检测到商品掉落")
                else BoardCommandResult.SENT to success(vend)
                finish(vend, result, event)
            }
            else -> Unit
        }
    }

    /**
     * Resets attempts, so each stage gets its own maxAttempts budget.
     */
    private fun beginStage(vend: ActiveVend, phase: Phase, frame: String): Boolean {
        if (!isActive(vend)) return false
        cancelStageTimeout(vend)
        vend.phase = phase
        vend.stageFrame = frame
        vend.attempts = 0
        return sendAttempt(vend)
    }

    /**
     * With the defaults, a silent stage ends with NO_ACK after 5 sends spaced 1500 ms apart, about
     * 7.5 s in all, which is within the 11 s overall timeout.
     */
    private fun sendAttempt(vend: ActiveVend): Boolean {
        if (!isActive(vend)) return false
        vend.attempts += 1
        if (!sendHex(vend.port, vend.stageFrame)) {
            finish(
                vend,
                BoardCommandResult.START_FAILED,
                failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "串口指令发送失败")
            ); return false
        }
        // The phase is captured so that a timer from a stage already left does nothing.
        val phase = vend.phase
        vend.stageTimeout = Runnable {
            if (isActive(vend) && vend.phase == phase) {
                if (vend.attempts >= timing.maxAttempts) finish(
                    vend,
                    BoardCommandResult.START_FAILED,
                    failure(vend, NO_ACK_CODE, VendErrorCode.NO_ACK, "下位机应答超时")
                )
                else sendAttempt(vend)
            }
        }
        handler.value.postDelayed(vend.stageTimeout!!, timing.ackTimeoutMs)
        return true
    }

    /**
     * Only the timer reference held by the vend is removed, and it is cleared so a later cancel
     * does nothing.
     */
    private fun cancelStageTimeout(vend: ActiveVend) {
        vend.stageTimeout?.let { handler.value.removeCallbacks(it) }
        vend.stageTimeout = null
    }

    private fun finish(vend: ActiveVend, result: BoardCommandResult, event: BoardEvent.VendCallback?) {
        // The identity check makes finish idempotent: the first caller wins, and later callers
        // return without touching the deferred or emitting an event.
        synchronized(lock) { if (active !== vend) return; active = null }
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        cancelStageTimeout(vend)
        vend.overallTimeout?.let { handler.value.removeCallbacks(it) }
        vend.completion.complete(result)
        // The event is emitted after the deferred completes and the timers are removed.
        event?.let(BoardRuntime::emit)
    }

    /**
     * Once shutdown starts, every vend counts as inactive even before finish runs.
     */
    private fun isActive(vend: ActiveVend): Boolean = !stopped.get() && synchronized(lock) { active === vend }
    private fun success(vend: ActiveVend) = BoardEvent.VendCallback(driverId, vend.channel.toString(), true, 0, "出货成功")
    private fun failure(vend: ActiveVend, code: Int, error: VendErrorCode, message: String) = BoardEvent.VendCallback(
        driverId,
        vend.channel.toString(),
        false,
        code,
        message,
        VendFailure(error, code, "lb", message)
    )

    /**
     * Codes 1 to 5 have specific errors, and any other nonzero code maps to an unknown board
     * error. The code itself is passed on as the failure code.
     */
    private fun protocolFailure(vend: ActiveVend, code: Int): BoardEvent.VendCallback {
        val (error, message) = when (code) {
            1 -> VendErrorCode.MOTOR_OVERCURRENT to "电机过流"
            2 -> VendErrorCode.MOTOR_UNDERCURRENT to "电机欠流"
            3 -> VendErrorCode.MOTOR_TIMEOUT to "电机运行超时"
            4 -> VendErrorCode.LIGHT_SELF_TEST_FAILED to "光幕自检失败，未启动电机"
            5 -> VendErrorCode.LOCK_NOT_OPEN to "有反馈电磁铁门未开"
            else -> VendErrorCode.BOARD_UNKNOWN_ERROR to "主板返回未知出货结果"
        }
        return failure(vend, code, error, message)
    }

    /**
     * The runtime's own failure codes run from 256 to 259, above the board's protocol codes 1 to
     * 5, so the two ranges cannot collide.
     */
    companion object {
        const val NO_FEEDBACK_REPEAT_DELAY_MS = 500L
        const val MAX_ATTEMPTS = 5
        const val ACK_TIMEOUT_MS = 1_500L
        private const val RUNNING_STATE = 1
        private const val NO_FEEDBACK_TYPE = 0
        const val NO_ACK_CODE = 256
        const val TIMEOUT_CODE = 257
        const val SEND_FAILED_CODE = 258
        const val DROP_CODE = 259
    }
}

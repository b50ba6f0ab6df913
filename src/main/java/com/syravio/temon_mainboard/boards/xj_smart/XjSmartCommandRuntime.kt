/*
 * Runs vend commands for this board as a multi-step serial exchange, and hands every non-vend plan
 * to a BoardCommandRuntime. execute checks the four-frame vend plan, stores one ActiveVend under a
 * lock, registers a serial listener and an overall timeout, and sends the ID query. Replies
 * decoded by the protocol then drive handle, which moves the vend through ID query, time sync and
 * start, an optional repeated start, and status polling. Each stage frame is resent on a handler
 * thread until a reply arrives or attempts run out. finish ends a vend at most once: it releases
 * the listener and timers, completes the awaited result and emits a vend callback.
 */
package com.syravio.temon_mainboard.boards.xj_smart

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
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean

class XjSmartCommandRuntime internal constructor(
    private val protocol: XjSmartProtocol,
    private val timing: Timing = Timing(),
) : BoardCommandExecutor {
    /**
     * Stage of the active vend. handle uses it to decide which reply command it accepts.
     * REPEAT_DELAY accepts none, because it falls to the else branch there.
     */
    enum class Phase { QUERY_ID, START, REPEAT_DELAY, QUERY_STATUS }

    /**
     * With the defaults, a stage frame is sent at 0, 1.5, 3, 4.5 and 6 s. The timeout at 7.5 s
     * sees 5 attempts and stops resending. The whole vend is failed 11 s after it starts if no
     * status result ends it earlier.
     */
    data class Timing(
        val ackTimeoutMs: Long = 1500L,
        val vendTimeoutMs: Long = 11_000L,
        val repeatDelayMs: Long = 500L,
        val maxAttempts: Int = 5,
    )

    private val directRuntime = BoardCommandRuntime()
    /**
     * The thread is created and started only on first use of the handler, so an executor that
     * never runs a vend starts no thread.
     */
    private val threadDelegate = lazy {
        CoroutineHandlerThread("xj-smart-runtime").also { it.start() }
    }
    private val handlerDelegate = lazy { CoroutineHandler(threadDelegate.value.looper) }
    private val stopped = AtomicBoolean(false)
    private val lock = Any()

    /**
     * Mutable state of the one vend in progress. Its identity, not its contents, is what isActive
     * and finish compare against active.
     */
    data class ActiveVend(
        val port: String,
        val channel: Int,
        val address: Int,
        val infraredMode: Int,
        val channelType: Int,
        val query: String,
        val setTime: String,
        val start: String,
        val status: String,
        val completion: CompletableDeferred<BoardCommandResult>,
        var phase: Phase = Phase.QUERY_ID,
        var stageFrame: String = query,
        var attempts: Int = 0,
        var startResponses: Int = 0,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var stageTimeout: Runnable? = null,
        var overallTimeout: Runnable? = null,
    )

    private var active: ActiveVend? = null
    /**
     * finish does not clear this, so it keeps the most recent vend's deferred after that vend has
     * ended.
     */
    private var completion: CompletableDeferred<BoardCommandResult>? = null

    /**
     * Waits only on vend plans, not on directRuntime. It returns SENT only if no vend was ever
     * started; after a vend ends, it returns that vend's stored result at once.
     */
    override suspend fun awaitCompletion(): BoardCommandResult {
        val activeCompletion = synchronized(lock) { completion } ?: return BoardCommandResult.SENT
        return activeCompletion.await()
    }

    override fun cancelActive() {
        // Ends the vend with START_FAILED and no callback, so no vend event is emitted for a
        // cancel.
        synchronized(lock) { active }?.let {
            finish(it, BoardCommandResult.START_FAILED, null)
        }
        directRuntime.cancelActive()
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        // Only the MAIN role resolves to the given port; every other role resolves to null.
        return execute({ role -> if (role == PortRole.MAIN) port else null }, plan)
    }

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        // Vend plans are already checked here for four non-blank MAIN frames, so the later size
        // check repeats that rule.
        unsupportedReason(plan)?.let { return BoardCommandResult.UNSUPPORTED }
        if (!isVend(plan)) return directRuntime.execute(portResolver, plan)

        val port = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() }
            ?: return BoardCommandResult.START_FAILED
        val operation = plan.runtimeData as? XjSmartVendOperation
            ?: return BoardCommandResult.INVALID_ARGUMENT
        if (plan.frames.size != 4) return BoardCommandResult.INVALID_ARGUMENT

        val query = protocol.decodeFrame(plan.frames[0].hex)
        val setTime = protocol.decodeFrame(plan.frames[1].hex)
        val start = protocol.decodeFrame(plan.frames[2].hex)
        val status = protocol.decodeFrame(plan.frames[3].hex)
        // The plan must be the ID query (0x01), time sync (0xFE), start (0x05) and status (0x03)
        // frames, in that order, all for one board address.
        if (query == null || setTime == null || start == null || status == null ||
            query.command != 0x01 || setTime.command != 0xFE ||
            start.command != 0x05 || status.command != 0x03 ||
            setOf(query.address, setTime.address, start.address, status.address).size != 1
        ) {
            return BoardCommandResult.INVALID_ARGUMENT
        }
        val vend = ActiveVend(
            port = port,
            channel = operation.channel,
            address = query.address,
            infraredMode = start.data[2],
            channelType = start.data[1],
            query = query.hex,
            setTime = setTime.hex,
            start = start.hex,
            status = status.hex,
            completion = CompletableDeferred(),
        )
        // Claiming the slot under the lock means two concurrent executes cannot both start. The
        // loser gets COMMAND_RUNNING before it registers any listener or timer.
        synchronized(lock) {
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
            completion = vend.completion
        }
        // Clears partial bytes left from earlier traffic, so an old fragment is not joined to the
        // first new reply.
        protocol.resetDecoder()
        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(receivedPort: String?, buffer: ByteArray?, size: Int) {
                // Bytes from other ports, and bytes arriving after this vend has finished or the
                // executor has stopped, are dropped.
                if (receivedPort != vend.port || buffer == null || !isActive(vend)) return
                protocol.acceptBytes(buffer, size).forEach { handle(vend, it) }
            }
        }
        vend.listener = listener
        // The listener and the overall timeout are installed before the first send, so an
        // immediate reply is not missed.
        BoardSerialFacade.onDataReceived(listener)

        vend.overallTimeout = Runnable {
            if (isActive(vend)) finish(vend, BoardCommandResult.START_FAILED, null)
        }.also { getHandler().postDelayed(it, timing.vendTimeoutMs) }
        return if (begin(vend, Phase.QUERY_ID, vend.query)) {
            BoardCommandResult.SENT
        } else {
            BoardCommandResult.START_FAILED
        }
    }

    override fun shutdown() {
        if (!stopped.compareAndSet(false, true)) return
        cancelActive()
        directRuntime.shutdown()
        if (handlerDelegate.isInitialized()) getHandler().removeCallbacksAndMessages(null)
        if (threadDelegate.isInitialized()) threadDelegate.value.quitCompat()
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!isVend(plan)) return directRuntime.unsupportedReason(plan)
        val valid = plan.frames.size == 4 &&
            plan.frames.all { it.portRole == PortRole.MAIN && it.hex.isNotBlank() }
        return if (valid) null else "invalid XJ-Smart vend plan"
    }

    private fun isVend(plan: CommandPlan): Boolean {
        return plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND &&
            plan.responseMode == ResponseMode.STREAM_STATE
    }

    /**
     * Starts a stage with a fresh attempt count and cancels the previous stage's retry timer, so
     * only one retry chain runs at a time.
     */
    private fun begin(vend: ActiveVend, phase: Phase, frameHex: String): Boolean {
        if (!isActive(vend)) return false
        cancelStageTimeout(vend)
        vend.phase = phase
        vend.stageFrame = frameHex
        vend.attempts = 0
        return sendAttempt(vend)
    }

    /**
     * Each call sends once and schedules a check after ackTimeoutMs. If the phase is still the
     * same then, the check resends. Once attempts reach maxAttempts, the check stops resending,
     * and the vend stays active until a reply or the overall timeout ends it.
     */
    private fun sendAttempt(vend: ActiveVend): Boolean {
        if (!isActive(vend)) return false
        vend.attempts += 1
        if (!sendHex(vend.port, vend.stageFrame)) {
            finish(
                vend,
                BoardCommandResult.START_FAILED,
                failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "串口指令发送失败"),
            )
            return false
        }

        // A retry timer that fires after the vend has moved to another phase does nothing.
        val expectedPhase = vend.phase
        vend.stageTimeout = Runnable {
            if (!isActive(vend) || vend.phase != expectedPhase) return@Runnable
            if (vend.attempts >= timing.maxAttempts) {
                cancelStageTimeout(vend)
            } else {
                sendAttempt(vend)
            }
        }.also { getHandler().postDelayed(it, timing.ackTimeoutMs) }
        return true
    }

    /**
     * The time-sync frame is sent once with no retry. Only the start frame that follows it gets
     * acknowledge-and-retry handling.
     */
    private fun sendTimeAndStart(vend: ActiveVend): Boolean {
        if (!isActive(vend)) return false
        cancelStageTimeout(vend)
        if (!sendHex(vend.port, vend.setTime)) {
            finish(
                vend,
                BoardCommandResult.START_FAILED,
                failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "时间同步指令发送失败"),
            )
            return false
        }
        vend.phase = Phase.START
        vend.stageFrame = vend.start
        vend.attempts = 0
        return sendAttempt(vend)
    }

    private fun handle(vend: ActiveVend, frame: XjSmartFrame) {
        // Frames from any other board address are ignored in every phase.
        if (frame.address != vend.address) return
        when (vend.phase) {
            Phase.QUERY_ID -> {
                if (frame.command == 0x01) sendTimeAndStart(vend)
            }
            Phase.START -> {
                if (frame.command != 0x05) return
                cancelStageTimeout(vend)
                frame.data.getOrNull(0) ?: return
                vend.startResponses += 1
                // Channels without feedback get the start command a second time after a short delay.
                if (vend.channelType == NO_FEEDBACK_TYPE && vend.startResponses < 2) {
                    vend.phase = Phase.REPEAT_DELAY
                    getHandler().postDelayed(
                        {
                            if (isActive(vend)) {
                                begin(vend, Phase.START, vend.start)
                            }
                        },
                        timing.repeatDelayMs,
                    )
                } else {
                    begin(vend, Phase.QUERY_STATUS, vend.status)
                }
            }
            Phase.QUERY_STATUS -> {
                if (frame.command != 0x03) return
                val state = frame.data.getOrNull(0) ?: return
                // A RUNNING reply triggers an immediate new status query with a reset attempt
                // count. The polling rate is therefore set by how fast the board answers, and the
                // overall timeout bounds the total time.
                if (state == RUNNING_STATE) {
                    // Board is still running: poll the status again.
                    begin(vend, Phase.QUERY_STATUS, vend.status)
                } else {
                    // In the status payload, byte 0 is the state, byte 2 is the board error code,
                    // and byte 9 is the infrared result. A non-zero error code takes priority over
                    // the infrared check.
                    val errorCode = frame.data.getOrNull(2) ?: return
                    val result: Pair<BoardCommandResult, BoardEvent.VendCallback> = when {
                        errorCode != 0 -> Pair(
                            BoardCommandResult.START_FAILED,
                            this.protocolFailure(vend, errorCode),
                        )
                        vend.infraredMode != 0 -> {
                            // Only an explicit 0 counts as no drop. If byte 9 is absent the value
                            // is null, so the vend is reported as a success.
                            val infraredState = frame.data.getOrNull(9)
                            if (infraredState == 0) {
                                Pair(
                                    BoardCommandResult.START_FAILED,
                                    this.failure(
                                        vend,
                                        DROP_CODE,
                                        VendErrorCode.DROP_NOT_DETECTED,
                                        "未检测到商品掉落",
                                    ),
                                )
                            } else {
                                Pair(BoardCommandResult.SENT, this.success(vend))
                            }
                        }
                        else -> Pair(BoardCommandResult.SENT, this.success(vend))
                    }
                    finish(vend, result.first, result.second)
                }
            }
            else -> Unit
        }
    }

    /**
     * The identity check under the lock lets a timeout, a cancel and a final reply race safely:
     * only the first caller tears down, and later calls return early.
     */
    private fun finish(
        vend: ActiveVend,
        result: BoardCommandResult,
        callback: BoardEvent.VendCallback?,
    ) {
        synchronized(lock) {
            if (active !== vend) return
            active = null
        }
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        cancelStageTimeout(vend)
        vend.overallTimeout?.let(getHandler()::removeCallbacks)
        // The deferred is completed before the callback is emitted, so awaitCompletion callers are
        // released even if emitting the event throws.
        vend.completion.complete(result)
        callback?.let(BoardRuntime::emit)
    }

    private fun cancelStageTimeout(vend: ActiveVend) {
        vend.stageTimeout?.let(getHandler()::removeCallbacks)
        vend.stageTimeout = null
    }

    private fun isActive(vend: ActiveVend): Boolean {
        // A stopped executor treats every vend as inactive, so pending timers and listener calls
        // become no-ops after shutdown.
        return !stopped.get() && synchronized(lock) { active === vend }
    }

    private fun getHandler(): CoroutineHandler = handlerDelegate.value

    private fun success(vend: ActiveVend): BoardEvent.VendCallback {
        return BoardEvent.VendCallback(
            "xj_smart",
            vend.channel.toString(),
            true,
            0,
            "出货成功",
        )
    }

    /**
     * Builds a failed callback that carries the same code and message twice: once in its own
     * fields and once inside a VendFailure with the chosen reason.
     */
    private fun failure(
        vend: ActiveVend,
        errorCode: Int,
        reason: VendErrorCode,
        message: String,
    ): BoardEvent.VendCallback {
        return BoardEvent.VendCallback(
            "xj_smart",
            vend.channel.toString(),
            false,
            errorCode,
            message,
            VendFailure(
                reason,
                errorCode,
                "xj_smart",
                message,
            ),
        )
    }

    /**
     * Maps the board's error byte to a failure reason. Codes 1–5 are known; any other non-zero
     * code becomes BOARD_UNKNOWN_ERROR, and the raw code is still passed through.
     */
    private fun protocolFailure(vend: ActiveVend, errorCode: Int): BoardEvent.VendCallback {
        val (reason, message) = when (errorCode) {
            0x01 -> VendErrorCode.MOTOR_OVERCURRENT to "电机过流"
            0x02 -> VendErrorCode.MOTOR_UNDERCURRENT to "电机欠流"
            0x03 -> VendErrorCode.MOTOR_TIMEOUT to "超时"
            0x04 -> VendErrorCode.LIGHT_SELF_TEST_FAILED to "光幕自检失败，未启动电机"
            0x05 -> VendErrorCode.LOCK_NOT_OPEN to "有反馈电磁铁门未开"
            else -> VendErrorCode.BOARD_UNKNOWN_ERROR to "主板返回未知出货结果"
        }
        return failure(vend, errorCode, reason, message)
    }

    companion object {
        private const val RUNNING_STATE = 0x01
        private const val NO_FEEDBACK_TYPE = 0x00
        /**
         * These codes mark failures the runtime detects itself, unlike the board error bytes
         * passed through by protocolFailure.
         */
        const val NO_ACK_CODE = 0x0100
        const val TIMEOUT_CODE = 0x0101
        const val SEND_FAILED_CODE = 0x0102
        const val DROP_CODE = 0x0103
    }
}

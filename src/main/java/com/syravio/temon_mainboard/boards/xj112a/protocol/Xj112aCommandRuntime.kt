/*
 * Runs commands for XJ-112A serial boards, allowing only one long operation at a time: either a
 * controller-ID initialization or a vend. initialize queries each board that has no cached
 * controller id, in address order, and moves to the next board as replies are cached. execute
 * sends non-vend frames directly. For vend frames it checks the frame against the cached
 * controller id, sends it, polls status after the board acknowledges, and ends on a result frame
 * or a timeout. The fields active, initialization and completion are guarded by lock, and one
 * handler thread runs polls and timeouts. finish and finishInitialization clear state under lock
 * first, so the first completer wins, and callers read the result through awaitCompletion.
 */
package com.syravio.temon_mainboard.boards.xj112a.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.quitCompat
import com.syravio.temon_mainboard.model.ComDataBean
import com.syravio.temon_mainboard.runtime.BoardRuntime
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.sendHex
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred

/** Serial runtime for XJ-112A boards. */
class Xj112aCommandRuntime(
    private val protocol: Xj112aProtocol,
    private val timing: Timing = Timing(),
) : BoardCommandExecutor {

    /**
     * pollMs is the gap between status queries. timeoutMs bounds a whole vend from the moment its
     * frame is sent. initializationTimeoutMs bounds the whole ID sequence, not each board.
     */
    data class Timing(
        val pollMs: Long = 500,
        val timeoutMs: Long = 30_000,
        val initializationTimeoutMs: Long = 5_000,
    )

    /**
     * Holds the state of one vend. channel holds the computed local channel that is reported in
     * events. start fills in listener, poll and timeout so that finish can remove them.
     */
    data class ActiveVend(
        val port: String,
        val address: Int,
        val channel: Int,
        val infraredMode: Int,
        val query: String,
        val completion: CompletableDeferred<BoardCommandResult>,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var poll: Runnable? = null,
        var timeout: Runnable? = null,
    )

    /**
     * pending lists the board addresses still lacking a controller id; its head is the address
     * currently being queried.
     */
    data class Initialization(
        val port: String,
        val pending: MutableList<Int>,
        val completion: CompletableDeferred<BoardCommandResult>,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var timeout: Runnable? = null,
    )

    /**
     * The thread and handler are lazy, so no thread starts until something is scheduled. shutdown
     * checks isInitialized so it does not create them just to stop them.
     */
    private val threadDelegate = lazy { CoroutineHandlerThread("xj112a-runtime").also { it.start() } }
    private val handlerDelegate = lazy { CoroutineHandler(threadDelegate.value.looper) }
    private val handler get() = handlerDelegate.value
    private val lock = Any()
    private val stopped = AtomicBoolean(false)
    private var active: ActiveVend? = null
    /**
     * Points at the most recent operation's deferred and is never cleared, so awaitCompletion
     * after an operation ends returns that operation's result.
     */
    private var completion: CompletableDeferred<BoardCommandResult>? = null
    private var initialization: Initialization? = null

    /**
     * Returns null when the plan is supported. The vend branch comes before the mode check because
     * vend plans use QUEUED_POLLING with STREAM_STATE, which that check would reject. A vend plan
     * whose command is not 0x05 falls through and gets "unsupported mode".
     */
    override fun unsupportedReason(plan: CommandPlan): String? = when {
        !plan.isSupported -> "no frames"
        plan.frames.size != 1 || plan.frames.first().portRole != PortRole.MAIN || plan.retryCount != 0 -> "invalid plan"
        isVend(plan) && Xj112aFrameCodec.decodeRequest(plan.frames.first().hex)?.command == 0x05 -> null
        plan.sendMode != SendMode.DIRECT || plan.responseMode != ResponseMode.NONE -> "unsupported mode"
        else -> null
    }

    override fun initialize(portResolver: (PortRole) -> String?): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        val port = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() }
            ?: return BoardCommandResult.START_FAILED
        // Example: with boardCount 3 and board 2 already cached, pending is [1, 3].
        val pending = (1..protocol.config.boardCount)
            .filterTo(mutableListOf()) { protocol.controllerId(it) == null }
        // With nothing to query, this returns SENT without touching shared state or completion.
        if (pending.isEmpty()) return BoardCommandResult.SENT
        val state = Initialization(
            port = port,
            pending = pending,
            completion = CompletableDeferred(),
        )
        synchronized(lock) {
            // A running vend or initialization blocks a new sequence, and the state built above is
            // discarded.
            if (active != null || initialization != null) return BoardCommandResult.COMMAND_RUNNING
            initialization = state
            completion = state.completion
        }
        // The decoder is reset before the listener is registered, so acceptBytes starts this
        // sequence from fresh decoder state.
        protocol.resetRuntimeDecoder()
        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(port: String?, bytes: ByteArray?, size: Int) {
                if (port != state.port || bytes == null || !isInitializing(state)) return
                val response = protocol.acceptBytes(bytes, size)
                for (frame in response) {
                    // Reads the address being awaited under lock. It is null once the state is
                    // replaced or pending is empty, and then the frame is skipped.
                    val controller = synchronized(lock) {
                        if (initialization == state) state.pending.firstOrNull() else null
                    } ?: continue
                    val expected = controller
                    // Only 0x01 frames that cacheControllerId accepts for the expected address
                    // move the sequence on; all others are ignored and leave the timeout to end
                    // it.
                    if (frame.command != 0x01 || !protocol.cacheControllerId(expected, frame)) continue
                    // Rechecks under lock that this state is still current and its head unchanged
                    // before popping. next is the new head, or null. When the state is no longer
                    // current, the null leads to a finishInitialization call that returns without
                    // effect.
                    val next = synchronized(lock) {
                        if (initialization != state) return@synchronized null
                        state.pending.firstOrNull()?.takeIf { it == expected }
                            ?.let { state.pending.removeAt(0); state.pending.firstOrNull() }
                    }
                    // Example: pending [1, 3]. A reply for 1 leaves [3] and sends the query for 3,
                    // then continues. A reply for 3 empties the list and finishes with SENT. A
                    // failed send finishes with START_FAILED.
                    val result = if (next == null) BoardCommandResult.SENT else if (sendIdQuery(state, next)) continue else BoardCommandResult.START_FAILED
                    finishInitialization(state, result)
                }
            }
        }
        val timeout = Runnable {
            if (isInitializing(state)) finishInitialization(state, BoardCommandResult.START_FAILED)
        }
        state.listener = listener
        state.timeout = timeout
        // The listener is registered before the first query so that a fast reply is not missed.
        BoardSerialFacade.onDataReceived(listener)
        // The timeout is not yet posted here, so finishInitialization only removes the listener
        // and completes the deferred.
        if (!sendIdQuery(state, pending.first())) {
            finishInitialization(state, BoardCommandResult.START_FAILED)
            return BoardCommandResult.START_FAILED
        }
        // SENT means the sequence has started; the final outcome arrives through awaitCompletion.
        handler.postDelayed(timeout, timing.initializationTimeoutMs)
        return BoardCommandResult.SENT
    }

    /**
     * Wraps a single port as a resolver that supplies it only for the MAIN role.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ if (it == PortRole.MAIN) port else null }, plan)

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        unsupportedReason(plan)?.let {
            BoardLog.e(TAG, it)
            return BoardCommandResult.UNSUPPORTED
        }
        val port = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() } ?: return BoardCommandResult.START_FAILED
        // Non-vend frames are sent once, with no state and no change to completion.
        if (!isVend(plan)) {
            return if (port.sendHex(plan.frames.first().hex)) BoardCommandResult.SENT else BoardCommandResult.START_FAILED
        }
        val request = Xj112aFrameCodec.decodeRequest(plan.frames.first().hex)
            ?: return BoardCommandResult.INVALID_ARGUMENT
        val address = request.address
        // Body byte 2 is the channel index, masked to 0..255.
        val channel = request.body[2].toInt() and 0xFF
        val controller = protocol.controllerId(address) ?: return BoardCommandResult.START_FAILED
        // Re-encoding the body with the cached controller id must reproduce the exact hex, so only
        // frames built for this board's current controller id are accepted.
        val rebuilt = Xj112aFrameCodec.encode(request.body, controller)
        if (rebuilt != request.hex) return BoardCommandResult.INVALID_ARGUMENT
        val query = Xj112aCommandBuilder.queryStatus(address, controller) ?: return BoardCommandResult.START_FAILED
        // Body byte 4 is the infrared mode; a nonzero value makes success depend on drop detection
        // in handle.
        val infraredMode = request.body.getOrNull(4)?.toInt()?.and(0xFF) ?: return BoardCommandResult.INVALID_ARGUMENT
        // Examples: address 1, channel 0 gives 1; address 2, channel 0 gives 200 + 1 - 60 = 141;
        // address 3, channel 5 gives 400 + 6 - 60 = 346.
        val localChannel = (address - 1) * 200 + channel + 1 - if (address >= 2) 60 else 0
        val vend = ActiveVend(port, address, localChannel, infraredMode, query, CompletableDeferred())
        synchronized(lock) {
            if (active != null || initialization != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
            completion = vend.completion
        }
        // On a failed send, finish removes the listener and emits a failure event carrying
        // SEND_FAILED_CODE.
        if (!start(vend, plan.frames.first().hex)) {
            finish(vend, BoardCommandResult.START_FAILED, failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "出货指令发送失败"))
            return BoardCommandResult.START_FAILED
        }
        return BoardCommandResult.SENT
    }

    /**
     * If no operation has ever started, this returns SENT at once; otherwise it suspends until the
     * latest operation completes.
     */
    override suspend fun awaitCompletion(): BoardCommandResult =
        synchronized(lock) { completion }?.await() ?: BoardCommandResult.SENT

    /**
     * Each state is read under lock and finished outside it, because the finish methods take the
     * lock themselves. A cancelled vend emits no event.
     */
    override fun cancelActive() {
        synchronized(lock) { initialization }?.let { finishInitialization(it, BoardCommandResult.START_FAILED) }
        synchronized(lock) { active }?.let { finish(it, BoardCommandResult.START_FAILED, null) }
    }

    override fun shutdown() {
        // compareAndSet makes shutdown run once. Setting stopped also makes isActive and
        // isInitializing false, so queued runnables and listeners return early.
        if (!stopped.compareAndSet(false, true)) return
        cancelActive()
        if (handlerDelegate.isInitialized()) handler.removeCallbacksAndMessages(null)
        if (threadDelegate.isInitialized()) threadDelegate.value.quitCompat()
    }

    /**
     * The poll is not posted here; handle starts it when the board acknowledges with 0x05 and
     * index 0.
     */
    private fun start(vend: ActiveVend, frame: String): Boolean {
        val poll = object : Runnable {
            override fun run() {
                if (!isActive(vend)) return
                if (!vend.port.sendHex(vend.query)) {
                    finish(vend, BoardCommandResult.START_FAILED, failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "状态查询发送失败"))
                    return
                }
                // The poll reposts itself every pollMs until the vend ends, and finish then
                // removes the pending post.
                handler.postDelayed(this, timing.pollMs)
            }
        }
        val timeout = Runnable {
            if (isActive(vend)) {
                finish(vend, BoardCommandResult.START_FAILED, failure(vend, TIMEOUT_CODE, VendErrorCode.RESULT_TIMEOUT, "出货结果超时"))
            }
        }
        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(port: String?, bytes: ByteArray?, size: Int) {
                if (port != vend.port || bytes == null || !isActive(vend)) return
                val response = protocol.acceptBytes(bytes, size)
                for (item in response) {
                    handle(vend, item)
                }
            }
        }
        vend.poll = poll
        vend.timeout = timeout
        vend.listener = listener
        BoardSerialFacade.onDataReceived(listener)
        // When the send fails, this returns before the timeout is posted, and the caller finishes
        // the vend.
        if (!vend.port.sendHex(frame)) return false
        handler.postDelayed(timeout, timing.timeoutMs)
        return true
    }

    private fun handle(vend: ActiveVend, response: Xj112aFrame) {
        // Frames addressed to this vend's board or to address 0 are handled; all others are
        // ignored.
        if (response.address != vend.address && response.address != 0) return
        val result = when (response.command) {
            0x03 -> {
                val status = Xj112aParser.status(response) ?: return
                // A status with protocolStateCode 1 is ignored, leaving the vend open for the next
                // poll.
                if (status.protocolStateCode == 1) return
                val code = status.protocolCode ?: return
                when (code) {
                    // Code 0 counts as success unless infrared is on and the detection code is 0
                    // or missing. Example: infraredMode 1 with detection 0 fails with DROP_CODE.
                    0 -> if (!vendUsesInfrared(vend) || (status.protocolDetectionCode ?: 0) != 0) {
                        BoardCommandResult.SENT to success(vend)
                    } else {
                        BoardCommandResult.START_FAILED to failure(vend, DROP_CODE, VendErrorCode.DROP_NOT_DETECTED, "未检测到商品掉落")
                    }
                    else -> BoardCommandResult.START_FAILED to protocolFailure(vend, code)
                }
            }
            // Acknowledgement byte 2 decides the outcome. 0 starts polling, 1 fails with code 1,
            // any other value fails as rejected, and a missing byte is ignored.
            0x05 -> {
                val index = response.body.getOrNull(2)?.toInt()?.and(0xFF)
                if (index == 0) {
                    handler.post(vend.poll ?: return)
                    return
                }
                if (index == 1) {
                    BoardCommandResult.START_FAILED to failure(vend, 1, VendErrorCode.INVALID_COMMAND, "电机索引无效")
                } else {
                    if (index != null) {
                        BoardCommandResult.START_FAILED to failure(vend, NO_ACK_CODE, VendErrorCode.COMMAND_REJECTED, "其他电机正在运行")
                    } else {
                        return
                    }
                }
            }
            else -> return
        }
        finish(vend, result.first, result.second)
    }

    /**
     * The identity check under lock ensures only the first caller (a reply, the timeout or a
     * cancel) completes the vend. Cleanup runs after the lock is released, and the event is
     * emitted after the deferred completes.
     */
    private fun finish(vend: ActiveVend, result: BoardCommandResult, event: BoardEvent.VendCallback?) {
        synchronized(lock) {
            if (active !== vend) return
            active = null
        }
        vend.listener?.let { BoardSerialFacade.removeOnDataReceived(it) }
        vend.poll?.let(handler::removeCallbacks)
        vend.timeout?.let(handler::removeCallbacks)
        vend.completion.complete(result)
        event?.let { BoardRuntime.emit(it) }
    }

    /**
     * Uses the same first-caller-wins check as finish, but emits no event.
     */
    internal fun finishInitialization(state: Initialization, result: BoardCommandResult) {
        synchronized(lock) {
            if (initialization !== state) return
            initialization = null
        }
        state.listener?.let { BoardSerialFacade.removeOnDataReceived(it) }
        state.timeout?.let(handler::removeCallbacks)
        state.completion.complete(result)
    }

    private fun isActive(vend: ActiveVend): Boolean = !stopped.get() && synchronized(lock) { active === vend }

    private fun isInitializing(state: Initialization): Boolean =
        !stopped.get() && synchronized(lock) { initialization === state }

    /**
     * Returns false when the state is no longer current, when the builder returns null for the
     * address, or when the send fails.
     */
    private fun sendIdQuery(state: Initialization, address: Int): Boolean =
        isInitializing(state) && Xj112aCommandBuilder.queryId(address)?.let { state.port.sendHex(it) } == true

    /**
     * Board codes 1 to 5 map to specific errors, and any other nonzero code maps to
     * BOARD_UNKNOWN_ERROR; the raw code is kept in the event.
     */
    private fun protocolFailure(vend: ActiveVend, code: Int): BoardEvent.VendCallback {
        val error = when (code) {
            1 -> VendErrorCode.MOTOR_OVERCURRENT to "电机过流"
            2 -> VendErrorCode.MOTOR_UNDERCURRENT to "电机欠流"
            3 -> VendErrorCode.MOTOR_TIMEOUT to "电机运行超时"
            4 -> VendErrorCode.LIGHT_SELF_TEST_FAILED to "光幕自检失败或电机未启动"
            5 -> VendErrorCode.LOCK_NOT_OPEN to "电磁铁门未打开"
            else -> VendErrorCode.BOARD_UNKNOWN_ERROR to "主板返回未知出货结果"
        }
        return failure(vend, code, error.first, error.second)
    }

    /**
     * The reported channel is the computed local channel, as a string.
     */
    private fun failure(vend: ActiveVend, code: Int, type: VendErrorCode, message: String) =
        BoardEvent.VendCallback("xj112a", vend.channel.toString(), false, code, message, VendFailure(type, code, "xj112a", message))

    private fun success(vend: ActiveVend) = BoardEvent.VendCallback("xj112a", vend.channel.toString(), true, 0, "出货成功")

    /**
     * Vend plans are recognized only by this pair of send and response modes.
     */
    private fun isVend(plan: CommandPlan) = plan.sendMode == SendMode.QUEUED_POLLING && plan.responseMode == ResponseMode.STREAM_STATE
    private fun vendUsesInfrared(vend: ActiveVend) = vend.infraredMode != 0

    companion object {
        private const val TAG = "Xj112aRuntime"
        /**
         * These local failure codes (256 to 259) sit apart from the board result codes 1 to 5
         * mapped in protocolFailure.
         */
        const val NO_ACK_CODE = 256
        const val TIMEOUT_CODE = 257
        const val SEND_FAILED_CODE = 258
        const val DROP_CODE = 259
    }
}

/*
 * Runs Chuanyi board commands on a dedicated handler thread, allowing at most one vend at a time.
 * `execute` checks a single-frame plan and sends query plans straight to the port. For a vend plan
 * it records an `ActiveVend` and calls `start`, which drives that vend through reset, handshake,
 * vend command and result polling. Serial bytes pass through the vend's decoder into
 * `handleFrame`, which moves the phase forward. Mutable state is guarded by `lifecycleLock`, and
 * every path ends in `finish`, which releases the vend, cancels its tasks, completes its deferred
 * and emits the callback.
 */
package com.syravio.temon_mainboard.boards.chuanyi.protocol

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
import com.syravio.temon_mainboard.runtime.BoardRuntime
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.sendHex
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean

internal class ChuanyiCommandRuntime(
    private val timing: ChuanyiTiming = ChuanyiTiming()
) : BoardCommandExecutor {

    /**
     * Held as an explicit `Lazy` so `shutdown` can test `isInitialized()` and avoid creating and
     * starting a thread only to quit it.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("chuanyi-command-runtime").also { it.start() }
    }
    private val workerThread: CoroutineHandlerThread by workerThreadDelegate

    private val workerHandlerDelegate = lazy {
        CoroutineHandler(workerThread.looper)
    }
    private val workerHandler: CoroutineHandler by workerHandlerDelegate

    /**
     * Checked without the lock for a quick early exit; `execute` checks it again under the lock
     * before claiming the vend slot.
     */
    private val shutdown = AtomicBoolean(false)
    private val lifecycleLock = Any()
    private var activeVend: ActiveVend? = null
    /**
     * Not cleared by `finish`, so after a vend ends it still refers to that vend's completed
     * deferred.
     */
    private var activeCompletion: CompletableDeferred<BoardCommandResult>? = null

    /**
     * With a vend running, this suspends until `finish` completes its deferred. Afterwards it
     * returns the last vend's result at once, and it returns `SENT` if no vend was ever started.
     */
    override suspend fun awaitCompletion(): BoardCommandResult {
        val completion = synchronized(lifecycleLock) { activeCompletion }
        return completion?.await() ?: BoardCommandResult.SENT
    }

    /**
     * Maps only the `MAIN` role to the given port, so the plan's main-port frame resolves to
     * `port` and any other role resolves to null.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role -> if (role == PortRole.MAIN) port else null }, plan)

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan
    ): BoardCommandResult {
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        val reason = unsupportedReason(plan)
        if (reason != null) {
            BoardLog.e(TAG, "Unsupported Chuanyi command: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        // A missing or blank main port fails before any frame is decoded or any state changes.
        val port = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() }
            ?: return BoardCommandResult.START_FAILED
        // A query needs no state machine. If a vend is already running, `SENT` is returned without
        // sending, because that vend polls on its own.
        if (isQueryPlan(plan)) {
            val running = synchronized(lifecycleLock) { activeVend != null }
            return if (running || sendHex(port, plan.frames.first().hex)) {
                BoardCommandResult.SENT
            } else {
                BoardCommandResult.START_FAILED
            }
        }

        val vendFrame = ChuanyiFrameCodec.decode(plan.frames.first().hex)
            ?: return BoardCommandResult.INVALID_ARGUMENT
        // The channel is the first data byte read as unsigned. For example, byte `-1` gives 255,
        // while byte `0` or empty data gives `INVALID_ARGUMENT`.
        val channel = vendFrame.data.firstOrNull()?.toInt()?.and(0xFF)
            ?.takeIf { it in 1..255 }
            ?: return BoardCommandResult.INVALID_ARGUMENT
        val queryFrame = ChuanyiCommandBuilder.query(channel)
            ?: return BoardCommandResult.INVALID_ARGUMENT
        val vend = ActiveVend(
            port = port,
            channel = channel,
            vendFrame = vendFrame.hex,
            queryFrame = queryFrame,
            completion = CompletableDeferred()
        )

        // The slot check, the claim and `start` happen in one locked block. Two concurrent vends
        // therefore cannot both pass, and frames arriving during `start` wait until the state is
        // set.
        val started = synchronized(lifecycleLock) {
            if (activeVend != null || shutdown.get()) {
                // This non-local return leaves the `synchronized` block, releasing the lock,
                // without touching the running vend.
                return BoardCommandResult.COMMAND_RUNNING
            }
            activeVend = vend
            activeCompletion = vend.completion
            start(vend)
        }
        // `start` returns false only when the reset frame could not be sent. `finish` still runs
        // so the registered listener is removed and the slot is freed.
        if (!started) {
            finish(
                vend,
                BoardCommandResult.START_FAILED,
                sendFailure(vend, "复位指令发送失败")
            )
            return BoardCommandResult.START_FAILED
        }
        return BoardCommandResult.SENT
    }

    override fun cancelActive() {
        val vend = synchronized(lifecycleLock) { activeVend } ?: return
        // Passing a null callback ends the vend and completes its deferred without emitting any
        // `VendCallback` event.
        finish(vend, BoardCommandResult.START_FAILED, callback = null)
    }

    override fun shutdown() {
        // `compareAndSet` makes shutdown run once; repeated calls return immediately.
        if (!shutdown.compareAndSet(false, true)) return
        cancelActive()
        if (workerHandlerDelegate.isInitialized()) {
            workerHandler.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThread.quitCompat()
        }
    }

    // Sends reset, then retries the handshake until acknowledged, sends the vend
    // command and finally polls for the vend result until it arrives or times out.
    private fun start(vend: ActiveVend): Boolean {
        // The listener filters by port and by vend identity, so late bytes from a finished vend
        // are dropped. One chunk may produce several frames or none, depending on what the decoder
        // has buffered.
        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(port: String?, data: ByteArray?, size: Int) {
                if (port == vend.port && data != null && isActive(vend)) {
                    vend.decoder.append(data, size).forEach { frame ->
                        handleFrame(vend, frame)
                    }
                }
            }
        }
        vend.listener = listener

        // Once the vend ack arrives, the query reposts itself every `queryIntervalMs` and stops on
        // its own when the phase changes or the vend is no longer active.
        val queryRunnable = object : Runnable {
            override fun run() {
                synchronized(lifecycleLock) {
                    if (!isActiveLocked(vend) || vend.phase != Phase.QUERY) return
                    if (!sendHex(vend.port, vend.queryFrame)) {
                        finish(vend, BoardCommandResult.START_FAILED, sendFailure(vend, "出货结果查询发送失败"))
                        return
                    }
                    diagnostic(vend, "发送E1出货结果查询")
                    workerHandler.postDelayed(this, timing.queryIntervalMs)
                }
            }
        }
        vend.queryTask = queryRunnable

        // The first run comes `resetToHandshakeMs` after reset, and reruns come every
        // `handshakeRetryMs` until an ack cancels it. The count check runs before sending: with
        // `maxHandshakeSends` of 3, runs 1 to 3 each send and run 4 fails with `NO_ACK`.
        val handshakeRunnable = object : Runnable {
            override fun run() {
                synchronized(lifecycleLock) {
                    if (!isActiveLocked(vend) || vend.phase != Phase.HANDSHAKE) return
                    if (vend.handshakeSends >= timing.maxHandshakeSends) {
                        finish(
                            vend,
                            BoardCommandResult.START_FAILED,
                            failure(vend, NO_ACK_CODE, VendErrorCode.NO_ACK, "下位机未确认握手指令")
                        )
                        return
                    }
                    if (!sendHex(vend.port, ChuanyiCommandBuilder.handshake())) {
                        finish(vend, BoardCommandResult.START_FAILED, sendFailure(vend, "握手指令发送失败"))
                        return
                    }
                    vend.handshakeSends += 1
                    diagnostic(vend, "发送A2握手 ${vend.handshakeSends}/${timing.maxHandshakeSends}")
                    workerHandler.postDelayed(this, timing.handshakeRetryMs)
                }
            }
        }
        vend.handshakeTask = handshakeRunnable

        // This one timer starts at reset and covers the whole sequence: handshake, vend ack and
        // result polling together.
        val timeoutTask = Runnable {
            if (isActive(vend)) {
                finish(
                    vend,
                    BoardCommandResult.START_FAILED,
                    failure(vend, VEND_TIMEOUT_CODE, VendErrorCode.RESULT_TIMEOUT, "出货结果超时")
                )
            }
        }
        vend.timeoutTask = timeoutTask

        // The listener is registered before the reset is sent, so no reply that arrives right
        // after the send is missed.
        BoardSerialFacade.onDataReceived(listener)
        if (!sendHex(vend.port, ChuanyiCommandBuilder.reset())) {
            return false
        }
        diagnostic(vend, "发送A1复位")
        workerHandler.postDelayed(handshakeRunnable, timing.resetToHandshakeMs)
        workerHandler.postDelayed(timeoutTask, timing.vendTimeoutMs)
        return true
    }

    /**
     * Frames that do not match the current phase are ignored, including a repeated handshake ack
     * after the vend frame has been sent.
     */
    private fun handleFrame(vend: ActiveVend, frame: ChuanyiFrame) {
        synchronized(lifecycleLock) {
            if (!isActiveLocked(vend)) return
            when {
                vend.phase == Phase.HANDSHAKE && ChuanyiParser.isHandshakeAck(frame) -> {
                    // Retries are cancelled before the vend frame is sent, so a late handshake run
                    // cannot send again after the phase changes.
                    vend.handshakeTask?.let { workerHandler.removeCallbacks(it) }
                    if (!sendHex(vend.port, vend.vendFrame)) {
                        finish(vend, BoardCommandResult.START_FAILED, sendFailure(vend, "出货指令发送失败"))
                        return
                    }
                    vend.phase = Phase.VEND_ACK
                    diagnostic(vend, "握手成功，发送41出货指令")
                }
                vend.phase == Phase.VEND_ACK && ChuanyiParser.isVendAck(frame) -> {
                    vend.phase = Phase.QUERY
                    diagnostic(vend, "收到41应答，开始查询出货结果")
                    vend.queryTask?.let { workerHandler.post(it) }
                }
                vend.phase == Phase.QUERY -> {
                    // In the query phase, frames with no result value are ignored and polling
                    // continues. Result 1 succeeds, 2 and 3 map to specific failures, and any
                    // other value is an unknown board error.
                    val result = ChuanyiParser.vendResult(frame) ?: return
                    val completion = when (result.toInt()) {
                        RESULT_SUCCESS -> BoardCommandResult.SENT to success(vend, result.toInt())
                        RESULT_MOTOR_FAILURE -> BoardCommandResult.START_FAILED to failure(
                            vend,
                            result.toInt(),
                            VendErrorCode.BOARD_REPORTED_FAILURE,
                            "电机故障"
                        )
                        RESULT_EYE_FAILURE -> BoardCommandResult.START_FAILED to failure(
                            vend,
                            result.toInt(),
                            VendErrorCode.DROP_NOT_DETECTED,
                            "掉货光眼异常"
                        )
                        else -> BoardCommandResult.START_FAILED to failure(
                            vend,
                            result.toInt(),
                            VendErrorCode.BOARD_UNKNOWN_ERROR,
                            "主板返回未知出货结果"
                        )
                    }
                    finish(vend, completion.first, completion.second)
                }
            }
        }
    }

    private fun diagnostic(vend: ActiveVend, text: String) {
        BoardRuntime.emit(
            BoardEvent.Diagnostic("chuanyi", "货道${vend.channel} $text")
        )
    }

    /**
     * This is called both inside and outside `lifecycleLock`; the JVM monitor is reentrant, so the
     * nested `synchronized` is allowed.
     */
    private fun finish(
        vend: ActiveVend,
        result: BoardCommandResult,
        callback: BoardEvent.VendCallback?
    ) {
        // Clears the slot only if the slot still holds this exact vend. When a timeout, a result
        // and a cancel race, only the first caller cleans up and completes; the rest return.
        val ownsVend = synchronized(lifecycleLock) {
            if (activeVend !== vend) {
                false
            } else {
                activeVend = null
                true
            }
        }
        if (!ownsVend) return
        // Cleanup runs outside the lock after the slot has been released, so any task that is
        // still pending sees the vend as inactive and does nothing.
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        vend.handshakeTask?.let(workerHandler::removeCallbacks)
        vend.queryTask?.let(workerHandler::removeCallbacks)
        vend.timeoutTask?.let(workerHandler::removeCallbacks)
        vend.completion.complete(result)
        callback?.let(BoardRuntime::emit)
    }

    /**
     * This takes the lock and is used from the serial listener and the timeout task.
     * `isActiveLocked` is the version for callers that already hold `lifecycleLock`.
     */
    private fun isActive(vend: ActiveVend): Boolean =
        !shutdown.get() && synchronized(lifecycleLock) { activeVend === vend }

    private fun isActiveLocked(vend: ActiveVend): Boolean =
        !shutdown.get() && activeVend === vend

    /**
     * A query plan is a `DIRECT` send with no response whose first frame decodes with command
     * `0xE1`. A missing frame or one that fails to decode is not a query plan.
     */
    private fun isQueryPlan(plan: CommandPlan): Boolean {
        if (plan.sendMode != SendMode.DIRECT || plan.responseMode != ResponseMode.NONE) {
            return false
        }
        val decoded = ChuanyiFrameCodec.decode(plan.frames.firstOrNull()?.hex)
            ?: return false
        return decoded.command == 0xE1
    }

    private fun success(vend: ActiveVend, state: Int): BoardEvent.VendCallback =
        BoardEvent.VendCallback(
            "chuanyi",
            vend.channel.toString(),
            true,
            state,
            "出货成功"
        )

    private fun failure(
        vend: ActiveVend,
        rawState: Int,
        errorCode: VendErrorCode,
        message: String
    ): BoardEvent.VendCallback =
        BoardEvent.VendCallback(
            "chuanyi",
            vend.channel.toString(),
            false,
            rawState,
            message,
            VendFailure(
                errorCode,
                rawState,
                "chuanyi",
                message
            )
        )

    private fun sendFailure(vend: ActiveVend, message: String): BoardEvent.VendCallback =
        failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, message)

    /**
     * Accepts exactly two shapes, each a single main-port frame with no retries and no post-send
     * delay. The first is a vend plan (`HANDSHAKE_THEN_COMMAND` with `STREAM_STATE`, frame
     * `0x55`/`0x41`, two data bytes, second byte `0x01`). The second is a query plan
     * (`0x55`/`0xE1`, two data bytes).
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "no frames"
        if (
            plan.frames.size != 1 ||
            plan.frames.first().portRole != PortRole.MAIN ||
            plan.frames.first().hex.isBlank() ||
            plan.retryCount != 0 ||
            plan.frames.first().delayAfterMs != 0L
        ) {
            return "invalid frame plan"
        }
        val frame = ChuanyiFrameCodec.decode(plan.frames.first().hex)
            ?: return "invalid frame"
        val supportedVend = isVendPlan(plan) &&
            frame.direction == 0x55 &&
            frame.command == 0x41 &&
            frame.data.size == 2 &&
            frame.data[1].toInt() == 0x01
        val supportedQuery = isQueryPlan(plan) &&
            frame.direction == 0x55 &&
            frame.command == 0xE1 &&
            frame.data.size == 2
        return if (supportedVend || supportedQuery) null else "unsupported send or response mode"
    }

    private fun isVendPlan(plan: CommandPlan): Boolean =
        plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND &&
            plan.responseMode == ResponseMode.STREAM_STATE

    /**
     * Phases only move forward, from `HANDSHAKE` to `VEND_ACK` to `QUERY`, and they change only
     * under `lifecycleLock`.
     */
    enum class Phase { HANDSHAKE, VEND_ACK, QUERY }

    /**
     * The class compares vends by identity (`===`), not by data-class equality. Its `var` fields
     * are set by `start` and `handleFrame`.
     */
    data class ActiveVend(
        val port: String,
        val channel: Int,
        val vendFrame: String,
        val queryFrame: String,
        val completion: CompletableDeferred<BoardCommandResult>,
        val decoder: ChuanyiFrameDecoder = ChuanyiFrameDecoder(),
        var phase: Phase = Phase.HANDSHAKE,
        var handshakeSends: Int = 0,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var handshakeTask: Runnable? = null,
        var queryTask: Runnable? = null,
        var timeoutTask: Runnable? = null
    )

    companion object {
        private const val TAG = "ChuanyiCommandRuntime"
        const val RESULT_SUCCESS = 1
        const val RESULT_MOTOR_FAILURE = 2
        const val RESULT_EYE_FAILURE = 3
        /**
         * These codes are above 255, so they cannot collide with a result byte from the board.
         * They are reported as `rawState` in failure callbacks.
         */
        const val NO_ACK_CODE = 256
        const val VEND_TIMEOUT_CODE = 257
        const val SEND_FAILED_CODE = 258
        const val VEND_TIMEOUT_MS = 15_000L
    }
}

/*
 * Drives one vend at a time over a serial port. It sends a reset frame, then repeats handshake
 * frames until the board acknowledges, then sends the vend frame and polls for the result until a
 * result code, a send failure or a timeout ends the vend. submit validates the plan, claims the
 * single activeVend slot under lifecycleLock and schedules the tasks on a lazily started worker
 * thread. A per-vend listener feeds decoded frames into onFrameReceived, which advances the phase.
 * Every ending path goes through finishVend, which frees the slot once, unregisters the listener,
 * cancels the tasks, passes the final status to the completion that sendSuspend awaits, and
 * dispatches a result event.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

/** 串口出货指令运行时：复位、握手、出货，然后轮询出货结果。 */
class ChuanyiCommandRuntime @JvmOverloads constructor(
    private val timing: TimingConfig = TimingConfig()
) : SendPort {
    /**
     * The worker thread is created and started only on first access, which the first vend triggers
     * through workerHandler; shutdown checks isInitialized so it never starts a thread just to
     * stop it.
     */
    private val workerThreadDelegate = lazy {
        CommandThread("chuanyi-command-runtime").also { it.start() }
    }
    /**
     * Binding to the worker looper makes every posted task run on that single thread, one at a
     * time.
     */
    private val workerHandlerDelegate = lazy { CommandHandler2(workerThread.looper) }
    private val shutdown = AtomicBoolean(false)
    /**
     * Guards activeVend, activeCompletion and the mutable fields of ActiveVend; finishVend
     * entering it again from inside a held block works because JVM monitors are reentrant.
     */
    private val lifecycleLock = Any()
    /**
     * Non-null while a vend is in progress; it is the only slot, so a second vend submit meanwhile
     * gets COMMAND_RUNNING.
     */
    private var activeVend: ActiveVend? = null
    /**
     * Set together with activeVend but not cleared by finishVend, so sendSuspend keeps returning
     * the most recent vend's completion after that vend ends.
     */
    private var activeCompletion: ValuePredicate<SendStatus>? = null

    private val workerThread: CommandThread get() = workerThreadDelegate.value
    private val workerHandler: CommandHandler2 get() = workerHandlerDelegate.value

    /**
     * Returns null when the plan is accepted, otherwise a short reason; e.g. two frames give
     * "invalid frame plan", while one MAIN frame 0x55/0x41 with data [5, 1] in
     * HANDSHAKE_THEN_COMMAND/STREAM_STATE mode gives null.
     */
    override fun buildCommand(plan: CommandPlan): String? {
        if (!plan.hasFrames) return "no frames"
        if (plan.frames.size != 1 || plan.frames.first().portRole != ScreenKind.MAIN || plan.frames.first().hex.isBlank() || plan.retryCount != 0 || plan.frames.first().delayAfterMs != 0L) {
            return "invalid frame plan"
        }
        val decoded = FrameCodec4.decodeHexFrame(plan.frames.first().hex)
            ?: return "invalid frame"
        // 0x41 出货指令，0xE1 出货结果查询
        val supported = (isHandshakeThenCommandPlan(plan) &&
                decoded.direction == 0x55 &&
                decoded.command == 0x41 &&
                decoded.data.size == 2 &&
                decoded.data[1] == 1.toByte()) ||
                (isDirectQueryPlan(plan) &&
                        decoded.direction == 0x55 &&
                        decoded.command == 0xE1 &&
                        decoded.data.size == 2)
        return if (supported) null else "unsupported send or response mode"
    }

    override fun submit(portResolver: (ScreenKind) -> String?, plan: CommandPlan): SendStatus {
        // After shutdown no new work is accepted, not even validation.
        if (shutdown.get()) return SendStatus.START_FAILED
        buildCommand(plan)?.let {
            Logger2.error(TAG, "Unsupported Chuanyi command: $it")
            return SendStatus.UNSUPPORTED
        }
        val port = portResolver(ScreenKind.MAIN)?.takeIf { it.isNotBlank() }
            ?: return SendStatus.START_FAILED
        // A result query needs no state machine: while a vend is running the frame is not written,
        // since that vend already polls, and SENT is returned; otherwise the frame is written
        // directly.
        if (isDirectQueryPlan(plan)) {
            val running = synchronized(lifecycleLock) { activeVend != null }
            return if (running || FrameSender.send(port, plan.frames.first().hex)) SendStatus.SENT else SendStatus.START_FAILED
        }
        val frame = FrameCodec4.decodeHexFrame(plan.frames.first().hex) ?: return SendStatus.INVALID_ARGUMENT
        val firstData = frame.data.firstOrNull()?.toInt()?.and(0xff)
        // The channel is the first data byte read as unsigned, so 0xFF gives 255; 0 or empty data
        // is rejected.
        val channel = firstData?.takeIf { it in 1..255 } ?: return SendStatus.INVALID_ARGUMENT
        // A channel the query builder rejects fails the submit before any state is claimed.
        val queryFrame = DeviceCommands.queryChannel(channel) ?: return SendStatus.INVALID_ARGUMENT
        val vend = ActiveVend(
            port, channel, frame.hex, queryFrame, CompletionFactory.create()
        )
        // The slot check and the start happen under one lock, so two concurrent submits cannot
        // both start; shutdown is rechecked because it may have flipped since the first check.
        val started = synchronized(lifecycleLock) {
            if (activeVend != null || shutdown.get()) return SendStatus.COMMAND_RUNNING
            activeVend = vend
            activeCompletion = vend.completion
            startVend(vend)
        }
        // startVend fails only when the reset frame can't be written, and finishVend then removes
        // the listener it had already registered.
        if (!started) {
            val status = SendStatus.START_FAILED
            finishVend(vend, status, buildSendFailure(vend, "复位指令发送失败"))
            return status
        }
        return SendStatus.SENT
    }

    /**
     * Ends any running vend as START_FAILED without dispatching a result event.
     */
    override fun flush() {
        synchronized(lifecycleLock) { activeVend }?.let {
            finishVend(it, SendStatus.START_FAILED, null)
        }
    }

    override suspend fun sendSuspend(): SendStatus {
        // With no vend ever started there is nothing to wait on, so SENT is reported.
        val completion = synchronized(lifecycleLock) { activeCompletion } ?: return SendStatus.SENT
        return completion.execute()
    }

    override fun shutdown() {
        // compareAndSet makes the teardown run once even if called repeatedly or concurrently.
        if (!shutdown.compareAndSet(false, true)) return
        flush()
        // Drops any queued handshake, query or timeout tasks before the thread is stopped.
        if (workerHandlerDelegate.isInitialized()) {
            workerHandler.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            Threads.stopThread(workerThread)
        }
    }

    /**
     * Matching the decoded command as well as the modes means a DIRECT plan carrying a 0x41 frame
     * is not a query and fails buildCommand.
     */
    private fun isDirectQueryPlan(plan: CommandPlan): Boolean =
        plan.sendMode == TransmissionMode.DIRECT &&
                plan.responseMode == StreamAckType.NONE &&
                FrameCodec4.decodeHexFrame(plan.frames.firstOrNull()?.hex)?.command == 0xE1

    private fun isHandshakeThenCommandPlan(plan: CommandPlan): Boolean =
        plan.sendMode == TransmissionMode.HANDSHAKE_THEN_COMMAND &&
                plan.responseMode == StreamAckType.STREAM_STATE

    /**
     * Runs under lifecycleLock from submit. The listener is registered before the reset is written
     * so an early reply is not missed; the first handshake follows after resetToHandshakeMs, and
     * one overall timeout is counted from the reset.
     */
    private fun startVend(vend: ActiveVend): Boolean {
        val handshakeTask = object : Runnable {
            override fun run() {
                synchronized(lifecycleLock) {
                    // A stale run, after the vend ended or moved past HANDSHAKE, exits without
                    // rescheduling.
                    if (!isCurrentVend(vend) || vend.phase != Phase.HANDSHAKE) return
                    // Each run sends once and reposts itself, so with maxHandshakeSends = 3 and
                    // retry r, handshakes go out at 0, r and 2r and the run at 3r fails with
                    // NO_ACK_CODE (256).
                    if (vend.handshakeSends >= timing.maxHandshakeSends) {
                        finishVend(
                            vend,
                            SendStatus.START_FAILED,
                            buildFailure(vend, ChuanyiCommandRuntime.Companion.NO_ACK_CODE, ErrorCode.NO_ACK, "下位机未确认握手指令")
                        )
                        return
                    }
                    if (!FrameSender.send(vend.port, DeviceCommands.handshake())) {
                        finishVend(
                            vend,
                            SendStatus.START_FAILED,
                            buildSendFailure(vend, "握手指令发送失败")
                        )
                        return
                    }
                    vend.handshakeSends += 1
                    logVendStep(vend, "发送A2握手 ${vend.handshakeSends}/${timing.maxHandshakeSends}")
                    workerHandler.postDelayed(this, timing.handshakeRetryMs)
                }
            }
        }
        // Posted by onFrameReceived once the vend frame is acknowledged; it polls every
        // queryIntervalMs until a result frame ends the vend, and a write failure ends it too.
        val queryTask = object : Runnable {
            override fun run() {
                synchronized(lifecycleLock) {
                    if (!isCurrentVend(vend) || vend.phase != Phase.QUERY) return
                    if (FrameSender.send(vend.port, vend.queryFrame)) {
                        logVendStep(vend, "发送E1出货结果查询")
                        workerHandler.postDelayed(this, timing.queryIntervalMs)
                        return
                    }
                    finishVend(
                        vend,
                        SendStatus.START_FAILED,
                        buildSendFailure(vend, "出货结果查询发送失败")
                    )
                }
            }
        }
        // Runs outside the lock; isLiveVend skips ended vends, and finishVend's identity check
        // makes a race with an arriving result harmless.
        val timeoutTask = Runnable {
            if (isLiveVend(vend)) {
                finishVend(
                    vend,
                    SendStatus.START_FAILED,
                    buildFailure(vend, VEND_TIMEOUT_CODE, ErrorCode.RESULT_TIMEOUT, "出货结果超时")
                )
            }
        }
        val listener = VendDataListener(vend, this)
        vend.handshakeTask = handshakeTask
        vend.queryTask = queryTask
        vend.timeoutTask = timeoutTask
        vend.listener = listener
        SerialBridge2.addListener(listener)
        // On failure no task has been posted yet, so only the listener needs cleanup, which submit
        // does through finishVend.
        if (!FrameSender.send(vend.port, DeviceCommands.reset())) return false
        logVendStep(vend, "发送A1复位")
        workerHandler.postDelayed(handshakeTask, timing.resetToHandshakeMs)
        workerHandler.postDelayed(timeoutTask, timing.vendTimeoutMs)
        return true
    }

    /**
     * Advances HANDSHAKE, VEND_ACK, QUERY in that order; frames that don't fit the current phase
     * are ignored, so stray or repeated acks change nothing.
     */
    private fun onFrameReceived(vend: ActiveVend, frame: CommandFrame) {
        synchronized(lifecycleLock) {
            if (!isCurrentVend(vend)) return
            when {
                vend.phase == Phase.HANDSHAKE && FrameParser.isHandshakeAck(frame) -> {
                    // Cancels pending handshake retries so none go out after the ack.
                    vend.handshakeTask?.let(workerHandler::removeCallbacks)
                    if (!FrameSender.send(vend.port, vend.vendFrame)) {
                        finishVend(
                            vend,
                            SendStatus.START_FAILED,
                            buildSendFailure(vend, "出货指令发送失败")
                        )
                        return
                    }
                    // The vend frame is not resent in this phase; if no ack arrives, the overall
                    // timeout ends the vend.
                    vend.phase = Phase.VEND_ACK
                    logVendStep(vend, "握手成功，发送41出货指令")
                }

                vend.phase == Phase.VEND_ACK && FrameParser.isVendAck(frame) -> {
                    vend.phase = Phase.QUERY
                    logVendStep(vend, "收到41应答，开始查询出货结果")
                    // post rather than postDelayed, so the first query goes out at once.
                    vend.queryTask?.let(workerHandler::post)
                }

                vend.phase == Phase.QUERY -> {
                    // Frames without a result code leave the vend polling.
                    val resultCode = FrameParser.resultCode(frame) ?: return
                    val sendStatus: SendStatus
                    // Example: code 3 ends as START_FAILED with DROP_NOT_DETECTED, and code 7 as
                    // BOARD_UNKNOWN_ERROR carrying raw code 7.
                    val result = when (resultCode) {
                        RESULT_SUCCESS -> {
                            sendStatus = SendStatus.SENT
                            buildSuccessResult(vend, resultCode)
                        }
                        RESULT_MOTOR_FAILURE -> {
                            sendStatus = SendStatus.START_FAILED
                            buildFailure(vend, resultCode, ErrorCode.BOARD_REPORTED_FAILURE, "电机故障")
                        }
                        RESULT_EYE_FAILURE -> {
                            sendStatus = SendStatus.START_FAILED
                            buildFailure(vend, resultCode, ErrorCode.DROP_NOT_DETECTED, "掉货光眼异常")
                        }
                        else -> {
                            sendStatus = SendStatus.START_FAILED
                            buildFailure(vend, resultCode, ErrorCode.BOARD_UNKNOWN_ERROR, "主板返回未知出货结果")
                        }
                    }
                    finishVend(vend, sendStatus, result)
                }

                else -> Unit
            }
        }
    }

    /**
     * Detaches the vend atomically, so only the first of competing endings (result, timeout,
     * flush, send failure) cleans up and dispatches; later calls do nothing. It runs on the
     * caller's thread, with or without the lock held.
     */
    private fun finishVend(vend: ActiveVend, completionStatus: SendStatus, result: DriverEvent.VendCallback?) {
        val removed = synchronized(lifecycleLock) {
            if (activeVend !== vend) {
                false
            } else {
                activeVend = null
                true
            }
        }
        if (!removed) return
        vend.listener?.let(SerialBridge2::removeListener)
        vend.handshakeTask?.let(workerHandler::removeCallbacks)
        vend.queryTask?.let(workerHandler::removeCallbacks)
        vend.timeoutTask?.let(workerHandler::removeCallbacks)
        // The completion receives the status before the result event is dispatched.
        vend.completion.test(completionStatus)
        result?.let(SerialBridge::dispatch)
    }

    /**
     * Reads activeVend without locking, since its callers already hold lifecycleLock.
     */
    private fun isCurrentVend(vend: ActiveVend): Boolean = !shutdown.get() && activeVend === vend

    /**
     * Takes the lock itself for callers outside it: the timeout task and the serial listener.
     */
    private fun isLiveVend(vend: ActiveVend): Boolean =
        !shutdown.get() && synchronized(lifecycleLock) { activeVend === vend }

    private fun buildSuccessResult(vend: ActiveVend, resultCode: Int): DriverEvent.VendCallback =
        DriverEvent.VendCallback("chuanyi", vend.channel.toString(), true, resultCode, "出货成功")

    private fun buildFailure(
        vend: ActiveVend,
        rawCode: Int,
        code: ErrorCode,
        message: String
    ): DriverEvent.VendCallback = DriverEvent.VendCallback(
        "chuanyi", vend.channel.toString(), false, rawCode, message,
        VendFailure(code, rawCode, "chuanyi", message)
    )

    private fun buildSendFailure(vend: ActiveVend, message: String): DriverEvent.VendCallback =
        buildFailure(vend, SEND_FAILED_CODE, ErrorCode.SEND_FAILED, message)

    /**
     * Prefixes the channel, e.g. channel 12 yields "货道12 发送A1复位".
     */
    private fun logVendStep(vend: ActiveVend, message: String) {
        SerialBridge.dispatch(DriverEvent.Diagnostic("chuanyi", "货道${vend.channel} $message"))
    }

    /**
     * One listener per vend, so its decoder only buffers bytes from that vend's port.
     */
    private class VendDataListener(
        private val vend: ActiveVend,
        private val runtime: ChuanyiCommandRuntime
    ) : SerialBridge2.DataListener {
        override fun onDataReceived(port: String?, bytes: ByteArray?, len: Int) {
            // A cheap pre-filter; onFrameReceived rechecks under the lock, which also drops later
            // frames in the same batch once one has ended the vend.
            if (port != vend.port || bytes == null || !runtime.isLiveVend(vend)) return
            vend.decoder.decode(bytes, len).forEach { frame -> runtime.onFrameReceived(vend, frame) }
        }
    }

    companion object {
        /** 事件码：出货结果超时。 */
        const val VEND_TIMEOUT_CODE: Int = 257
        /** 事件码：握手指令无响应。 */
        const val NO_ACK_CODE: Int = 256
        /** 事件码：串口发送失败。 */
        const val SEND_FAILED_CODE: Int = 258
        /** 结果码：出货成功。 */
        const val RESULT_SUCCESS: Int = 1
        /** 结果码：电机故障。 */
        const val RESULT_MOTOR_FAILURE: Int = 2
        /** 结果码：掉货光眼异常。 */
        const val RESULT_EYE_FAILURE: Int = 3

        const val VEND_TIMEOUT_MS: Long = 15000L
        private const val TAG = "ChuanyiCommandRuntime"
    }

    /**
     * Phases only move forward, and only in onFrameReceived.
     */
    private enum class Phase {
        HANDSHAKE,
        VEND_ACK,
        QUERY,
    }

    /**
     * Compared by identity (===) throughout, not by data-class equality; its var fields change
     * only under lifecycleLock, and each vend gets its own FrameDecoder so partial bytes never
     * carry into the next vend.
     */
    private data class ActiveVend(
        val port: String,
        val channel: Int,
        val vendFrame: String,
        val queryFrame: String,
        val completion: ValuePredicate<SendStatus>,
        val decoder: FrameDecoder = FrameDecoder(),
        var phase: Phase = Phase.HANDSHAKE,
        var handshakeSends: Int = 0,
        var listener: SerialBridge2.DataListener? = null,
        var handshakeTask: Runnable? = null,
        var queryTask: Runnable? = null,
        var timeoutTask: Runnable? = null,
    )
}

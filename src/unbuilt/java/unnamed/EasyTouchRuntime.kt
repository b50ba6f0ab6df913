/*
 * Runs EasyTouch serial commands for the main port by checking a plan and then taking one of two
 * paths. Direct plans are written right away on the caller's thread. Handshake vends and queued
 * inventory polls instead register a port listener whose data is turned into hex and handled on a
 * lazily started worker thread. The handler feeds every parsed frame into the shared session
 * tracker and moves a per-command state from idle to submitted to acked. finishCommand then tears
 * the command down, completes the awaitable and may resume queued inventory. priorityLock guards
 * the pending queue, the cancellation handles and each frame send, so a priority vend can pause
 * inventory and requeue its unsent frames.
 */
package unnamed

import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandState as CommandState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * EasyTouch 串口指令运行时。
 */
class EasyTouchRuntime(
    private val sessionState: CommandStateTracker = CommandStateTracker()
) : SendPort {
    /**
     * Holds inventory frames that still have to be sent. template supplies every plan field except
     * frames, and frames is the live list that enqueueInventory appends to or prepends to.
     */
    private data class PendingInventory(
        val portResolver: (BoardRole) -> String?,
        val template: Response2,
        val frames: MutableList<ChannelEntry>
    )

    private companion object {
        private const val TAG = "EasyTouchCommandRuntime"
        private const val DRIVER_ID = "easy_touch"
        /**
         * Used as the first timeout after the listener is registered, and again between inventory
         * frames. plan.timeoutMs takes over once a frame has been submitted.
         */
        private const val SEND_READY_TIMEOUT_MS = 5000L
        /**
         * IDLE means no frame is awaiting a reply, SUBMITTED means a frame was sent and an ACK or
         * NAK status is awaited, and ACKED, used only by handshake vends, means a vend result is
         * awaited.
         */
        private const val VEND_STATE_IDLE = 0
        private const val VEND_STATE_SUBMITTED = 1
        private const val VEND_STATE_ACKED = 2
        /**
         * A vend result code counts as success only when it equals this value.
         */
        private const val SUCCESS_RESULT_CODE = 0

        /** 将出货帧解析为可读的诊断文本。 */
        fun decodeFrame(frame: String): String {
            // Input that cannot be normalized is echoed back with an "invalid=" prefix.
            val normalized = VendFrameCodec.normalizeHex(frame)
                ?: return "invalid=$frame"
            // Only 46-character frames with this fixed prefix are split into fields; any other
            // frame is returned normalized but not split.
            if (normalized.length != 46 || !normalized.startsWith("7603")) return normalized
            // Each field is one or more bytes taken by character offset. For example, characters
            // 8–9 holding "0A" give channel=10, while price, payType and order are left as hex
            // text.
            val box = normalized.substring(4, 6).toInt(16)
            val vendType = normalized.substring(6, 8).toInt(16)
            val channel = normalized.substring(8, 10).toInt(16)
            val price = normalized.substring(10, 16)
            val payType = normalized.substring(16, 18)
            val order = normalized.substring(18, 24)
            return "hex=$normalized, box=$box, vendType=$vendType, channel=$channel, price=0x$price, payType=0x$payType, order=$order"
        }
    }

    /**
     * The thread is created lazily, so nothing starts until a command first uses the handler.
     * shutdown and onFailed check isInitialized so they do not start a thread only to stop it.
     */
    private val workerThreadDelegate = lazy {
        WorkerThread("easytouch-command-runtime").apply { start() }
    }
    /**
     * All response handling, timeouts and inventory resumes are posted to this single handler, so
     * they run one at a time on the worker thread.
     */
    private val workerHandlerDelegate = lazy {
        WorkerHandler(workerThread.looper)
    }
    private val workerThread: WorkerThread
        get() = workerThreadDelegate.value
    private val workerHandler: WorkerHandler
        get() = workerHandlerDelegate.value
    /**
     * Allows at most one listener-driven command at a time. It is claimed by compareAndSet in
     * submit and cleared by finishCommand and shutdown; direct plans never take it.
     */
    private val commandRunning = AtomicBoolean(false)
    /**
     * One-way flag. Once it is set, submit, enqueueInventory, flushPendingInventory and
     * trySendFrame all refuse to act.
     */
    private val shutdown = AtomicBoolean(false)
    private val priorityLock = Any()
    private var pendingInventory: PendingInventory? = null
    /**
     * Set in afterSubmit to the running command's cancelCommand. flush and shutdown invoke it, and
     * it is cleared only if it still points at the command that is finishing.
     */
    private var activeCommandCancellation: (() -> Unit)? = null
    /**
     * Set only while an inventory poll runs. A handshake vend invokes it to stop the poll and
     * requeue its unsent frames.
     */
    private var activeInventoryCancellation: (() -> Unit)? = null
    /**
     * Volatile because sendSuspend may read it from a thread other than the one that assigned it
     * in submit.
     */
    @Volatile
    private var activeCompletion: Awaitable<VendStatus>? = null

    /** 等待当前出货完成并返回最终状态。 */
    override suspend fun sendSuspend(): VendStatus {
        // Returns SENT at once if no command was ever submitted. Otherwise it awaits the latest
        // signal, which finishCommand completes with SENT for SUCCESS and START_FAILED for
        // anything else.
        return activeCompletion?.execute() ?: VendStatus.SENT
    }

    /** 继续已暂停的库存巡检队列。 */
    private fun resumeInventoryQueue(pending: PendingInventory) {
        AppLog.import(
            TAG,
            "Resume EasyTouch inventory queue: frames=${pending.frames.size}"
        )
        // Goes through submit again, so the plan is rechecked. It may be queued once more if
        // another command claimed commandRunning in the meantime.
        val status = submit(
            portResolver = pending.portResolver,
            plan = pending.template.copy(frames = pending.frames.toList())
        )
        if (status != VendStatus.SENT) {
            AppLog.export(TAG, "Failed to resume EasyTouch inventory queue: result=$status")
        }
    }

    /** 继续已排队的库存巡检命令。 */
    fun flushPendingInventory() {
        if (shutdown.get()) return
        // Taking and clearing the queue under the lock means two concurrent flushes cannot resume
        // the same frames twice.
        val pending = synchronized(priorityLock) {
            val next = pendingInventory
            pendingInventory = null
            next
        } ?: return
        if (pending.frames.isEmpty()) return
        // Posted rather than run inline, so when flushing is triggered from a finishing handler
        // callback, the resume runs after that callback returns.
        workerHandler.post { resumeInventoryQueue(pending) }
    }

    /** 在运行时未关闭时向串口发送一帧。 */
    private fun trySendFrame(port: String, frame: String): Boolean {
        // Returns false without writing once shutdown is set; otherwise it returns the result of
        // FrameSender.send. Holding the lock keeps each send from interleaving with updates to the
        // cancellation handles.
        return synchronized(priorityLock) {
            if (shutdown.get()) false else FrameSender.send(port, frame)
        }
    }

    /** 取消当前正在执行的命令。 */
    override fun flush() {
        // The handle is copied under the lock and invoked after the lock is released. Because
        // cancelCommand passes flushInventory=false, queued inventory is not resumed; a direct
        // plan sets no handle, so this does nothing for it.
        val cancellation = synchronized(priorityLock) { activeCommandCancellation }
        cancellation?.invoke()
    }

    /** 交由接口默认实现提交指令方案。 */
    override fun submitPlan(
        portResolver: (BoardRole) -> String?,
        plan: Response2,
        callback: ((VendStatus) -> Unit)?
    ): VendStatus {
        return super.submitPlan(portResolver, plan, callback)
    }

    /** 校验命令方案是否可执行。 */
    override fun buildCommand(plan: Response2): String? {
        // Returns null when the plan is accepted, or otherwise a reason text that submit logs as
        // UNSUPPORTED.
        if (!plan.hasFrames()) return "no frames"
        val inventoryPolling =
            plan.sendMode == PlanType.QUEUED_POLLING && plan.responseMode == StateFlag.ACK
        // Only QUEUED_POLLING with ACK may carry several frames. For example, a DIRECT/NONE plan
        // with two frames is rejected here, even though the when block below would accept it.
        if (!inventoryPolling && plan.frames.size != 1) {
            return "EasyTouch vend requires exactly one vend frame"
        }
        // submit resolves only the MAIN port, so any frame routed to another port cannot be
        // delivered.
        if (plan.frames.any { it.portRole != BoardRole.MAIN }) {
            return "non-main port requires custom routing"
        }
        if (plan.frames.any { it.hex.isBlank() }) {
            return "blank frame"
        }
        // Checked in order: the timeout first, then the two accepted special modes. Anything else
        // must be HANDSHAKE_THEN_COMMAND with ACK. For example, QUEUED_POLLING with NONE must have
        // one frame and then fails the sendMode check.
        return when {
            plan.timeoutMs <= 0L -> "invalid timeoutMs=${plan.timeoutMs}"
            plan.sendMode == PlanType.DIRECT && plan.responseMode == StateFlag.NONE -> null
            inventoryPolling -> null
            plan.sendMode != PlanType.HANDSHAKE_THEN_COMMAND ->
                "sendMode=${plan.sendMode} requires a custom runtime"
            plan.responseMode != StateFlag.ACK ->
                "responseMode=${plan.responseMode} requires a custom runtime"
            else -> null
        }
    }

    /** 执行一条 EasyTouch 出货命令。 */
    override fun submit(
        portResolver: (BoardRole) -> String?,
        plan: Response2
    ): VendStatus {
        if (shutdown.get()) return VendStatus.START_FAILED
        val reason = buildCommand(plan)
        if (reason != null) {
            AppLog.export(TAG, "Unsupported EasyTouch command plan: $reason")
            return VendStatus.UNSUPPORTED
        }
        // A null or blank port rejects the plan before any state is touched.
        val port = portResolver(BoardRole.MAIN)
        if (port.isNullOrBlank()) {
            AppLog.export(TAG, "Unsupported EasyTouch command plan: missing main port")
            return VendStatus.UNSUPPORTED
        }

        // Sends happen synchronously on the caller's thread. The first failed send, or a shutdown
        // seen between frames, returns START_FAILED, and frames already written stay sent.
        if (plan.sendMode == PlanType.DIRECT && plan.responseMode == StateFlag.NONE) {
            plan.frames.forEach { entry ->
                if (shutdown.get()) return VendStatus.START_FAILED
                if (!trySendFrame(port, entry.hex)) {
                    return VendStatus.START_FAILED
                }
            }
            VendStatus.SENT.also {
                // Replaces activeCompletion with an already completed SENT, so sendSuspend does
                // not wait on an older command.
                activeCompletion = CompletionFactory.completed(it)
            }.let { return it }
        }

        val useInventoryPolling = plan.sendMode == PlanType.QUEUED_POLLING
        val useHandshake = plan.sendMode == PlanType.HANDSHAKE_THEN_COMMAND
        // An inventory poll that arrives while a command runs is only queued, and SENT is returned
        // before any of its frames are written.
        if (useInventoryPolling && commandRunning.get()) {
            enqueueInventory(portResolver, plan)
            AppLog.import(
                TAG,
                "Queue EasyTouch inventory behind active command: frames=${plan.frames.size}"
            )
            return VendStatus.SENT
        }
        // The running inventory poll is paused before commandRunning is claimed. Its cancellation
        // runs finishCommand, which clears commandRunning synchronously, so the compareAndSet
        // below can then succeed.
        if (useHandshake) {
            val pauseInventory = synchronized(priorityLock) { activeInventoryCancellation }
            if (pauseInventory != null) {
                AppLog.import(TAG, "Pause EasyTouch inventory queue for priority vend")
                pauseInventory()
            }
        }
        // Covers a race between the earlier check and this claim. A losing inventory poll is still
        // queued, while a losing handshake vend is rejected with COMMAND_RUNNING.
        if (!commandRunning.compareAndSet(false, true)) {
            if (useInventoryPolling) {
                enqueueInventory(portResolver, plan)
                return VendStatus.SENT
            }
            AppLog.export(TAG, "EasyTouch command rejected: command already running")
            return VendStatus.COMMAND_RUNNING
        }

        val signal = CompletionFactory.create()
        // Assigned before the command starts, so sendSuspend awaits this command from here on.
        activeCompletion = signal
        val commandFrames = plan.frames.map { it.hex }
        // Decoded from the first frame. When it is null, result matching, target-channel reporting
        // and the vend callback are all skipped.
        val requestedChannel = commandFrames.firstOrNull()?.let(VendFrameCodec::decodeChannelIndex)
        if (useHandshake) {
            val planSummary = commandFrames.firstOrNull()?.let { decodeFrame(it) } ?: "出货帧无效"
            logStatus("测试下发计划", planSummary)
        }
        // Counts inventory frames written successfully. The next frame to send sits at this index,
        // and the one awaiting an ACK sits at index − 1.
        val commandFrameIndex = AtomicInteger(0)
        // Makes finishCommand run once, and lets the listener drop data that arrives after the
        // command has ended.
        val finished = AtomicBoolean(false)
        // These are lateinit because the listener, the timeout and the cancellation each refer to
        // the others or to finishCommand.
        lateinit var listener: PortReader.DataListener
        lateinit var timeoutRunnable: Runnable
        lateinit var cancelCommand: () -> Unit
        // A local captured by the closures below. The response handler and the timeout both run on
        // the worker thread.
        var vendState = VEND_STATE_IDLE
        // The last routed vend frame sent. A vend result must match its order before it can finish
        // the command.
        var submittedVendFrame: String? = null
        // Filled in by afterSubmit from sessionState.startCommand; it stays 0 until then.
        var commandId = 0L

        fun finishCommand(
            state: CommandState,
            message: String = "",
            flushInventory: Boolean = true,
            resultCode: Int? = null
        ) {
            // The first caller wins. Later calls from a timeout, a NAK, a result or a cancellation
            // return without doing anything.
            if (!finished.compareAndSet(false, true)) return
            if (useInventoryPolling) {
                synchronized(priorityLock) { activeInventoryCancellation = null }
            }
            PortReader.removeListener(listener)
            workerHandler.removeCallbacks(timeoutRunnable)
            sessionState.setCommandActive(false)
            sessionState.setCommandState(commandId, state, message)
            synchronized(priorityLock) {
                // An identity check, so a newer command's handle is never cleared by this one.
                if (activeCommandCancellation === cancelCommand) {
                    activeCommandCancellation = null
                }
            }
            // Cleared before the signal is completed and before flushing, so a resumed inventory
            // queue can claim it.
            commandRunning.set(false)
            signal.test(
                if (state == CommandState.SUCCESS) {
                    VendStatus.SENT
                } else {
                    VendStatus.START_FAILED
                }
            )
            // Only handshake vends with a decoded channel report a callback, and a cancellation
            // reports nothing.
            if (useHandshake && state != CommandState.CANCELLED && requestedChannel != null) {
                val failure = when (state) {
                    CommandState.SUCCESS -> null
                    CommandState.NAK -> VendFailure(
                        ErrorCode.COMMAND_REJECTED,
                        21,
                        DRIVER_ID
                    )
                    CommandState.TIMEOUT -> VendFailure(
                        ErrorCode.RESULT_TIMEOUT,
                        driverId = DRIVER_ID
                    )
                    else -> VendFailure(
                        ErrorCode.INTERNAL_ERROR,
                        driverId = DRIVER_ID
                    )
                }
                // Code precedence is the explicit vend result code, then the failure's wire code,
                // then INTERNAL_ERROR. For example, SUCCESS with result 3 has no failure, code 3,
                // success=false and the message "出货失败".
                val code = resultCode
                    ?: failure?.vendErrorCode?.wireCode
                    ?: ErrorCode.INTERNAL_ERROR.wireCode
                Logger2.dispatch(
                    BoardEvent.VendCallback(
                        driverId = DRIVER_ID,
                        channelId = requestedChannel.toString(),
                        success = state == CommandState.SUCCESS && code == SUCCESS_RESULT_CODE,
                        code = code,
                        message = if (message.isBlank()) {
                            if (code == SUCCESS_RESULT_CODE) "出货成功" else "出货失败"
                        } else {
                            message
                        },
                        failure = failure
                    )
                )
                logStatus(
                    "测试结束",
                    "货道=$requestedChannel, 状态=${state.name}, 结果码=$code" +
                            if (message.isBlank()) "" else ", 原因=$message"
                )
            }
            // Cancellation paths pass false, so a queue that was just paused or released is not
            // resumed at once.
            if (flushInventory) flushPendingInventory()
        }

        // Removes any pending timeout first, so only one timeout is ever armed per command.
        fun resetTimeout(timeout: Long) {
            workerHandler.removeCallbacks(timeoutRunnable)
            workerHandler.postDelayed(timeoutRunnable, timeout)
        }

        // The phase text reflects what was awaited: the poll ACK for inventory, the vend result
        // after an ACK, or otherwise the ACK or result.
        fun handleTimeout() {
            val phase = when {
                useInventoryPolling -> "queued command poll/ACK"
                vendState == VEND_STATE_ACKED -> "vend result"
                else -> "vend ACK/result"
            }
            AppLog.export(TAG, "EasyTouch command timeout waiting for $phase")
            logStatus("等待超时", phase)
            vendState = VEND_STATE_IDLE
            finishCommand(CommandState.TIMEOUT, phase)
        }

        timeoutRunnable = Runnable {
            handleTimeout()
        }
        listener = object : PortReader.DataListener {
            // Each command's listener gets its own decoder instance.
            private val frameDecoder = FrameParser4()

            private fun handleResponse(rawData: String) {
                // Posted batches can still arrive after the command has finished, and those are
                // dropped here.
                if (finished.get()) return
                val frames = frameDecoder.parseFrames(rawData)
                for (frame in frames) {
                    // Checked for every frame, so once the command finishes mid-batch, the rest of
                    // the batch is ignored.
                    if (finished.get() || shutdown.get()) return
                    if (ConfigParser.hasStartupFrame(frame)) {
                        sessionState.onStartupFrame(frame)
                        val cabinetInfo = sessionState.getCabinetTypeBoxes().takeIf { it.isNotEmpty() }
                        val cabinetTypeLogValue = cabinetInfo
                            ?.joinToString(",")
                            ?.let { boxes -> "类型=$boxes" }
                            ?: "启动帧未声明柜体类型"
                        logStatus("柜体发现", cabinetTypeLogValue)
                    }

                    // Challenge replies and info frames are sent for any frame that produces them,
                    // whatever the vend state is.
                    val challenge = ConfigParser.buildChallengeResponse(frame)
                    if (challenge != null) {
                        trySendFrame(port, challenge)
                    }

                    ConfigParser.getInfoFrameHexes(frame, sessionState.isAck73()).forEach { infoFrame ->
                        trySendFrame(port, infoFrame)
                    }

                    // Box, channel, inventory, goods and system data from every frame are added to
                    // the shared session tracker, which later routing and reports read.
                    val boxIds = ConfigParser.parseCarriedBoxIds(frame)
                    val channelInfoBoxes = ConfigParser.parseBoxNumbers(frame)
                    val channelInventories = ConfigParser.parseChannelInventory(frame)
                    val channelGoods = ConfigParser.parseChannelGoods(frame)
                    sessionState.addBoxes(boxIds)
                    sessionState.addChannelInfoBoxes(channelInfoBoxes)
                    sessionState.addChannelInventories(channelInventories)
                    sessionState.addChannelGoods(channelGoods)
                    val systemConfig = ConfigParser.parseSystemConfig(frame)
                    sessionState.addSystemConfig(systemConfig)
                    if (boxIds.isNotEmpty() || channelInfoBoxes.isNotEmpty()) {
                        logStatus(
                            "货道信息",
                            "已发现柜=${sessionState.getBoxes()}, " +
                                    "有货道信息柜=${sessionState.getChannelInfoBoxes()}"
                        )
                    }
                    if (requestedChannel != null) {
                        reportChannelInfo(requestedChannel, channelInventories, channelGoods)
                    }

                    if (systemConfig != null) {
                        logStatus(
                            "柜体状态",
                            "柜=${systemConfig.address}, 左温=${systemConfig.leftActualTemp}, " +
                                    "右温=${systemConfig.rightActualTemp}, 灯=${systemConfig.lightState}"
                        )
                    }

                    val vendResult = ConfigParser.parseVendResult(frame)
                    if (vendResult != null) {
                        // The result frame is answered before matching, so every result is
                        // acknowledged, including those for other orders.
                        trySendFrame(port, VendFrameCodec.encodeAddress("7C"))
                        val globalChannel = sessionState.toGlobalChannel(
                            vendResult.box,
                            vendResult.channel,
                            48
                        )
                        // A match needs a submitted frame, a matching order and a global channel
                        // equal to the requested one. A null global channel never matches.
                        val matchesCurrentCommand = submittedVendFrame?.let { currentFrame ->
                            ConfigParser.matchesVendOrder(frame, currentFrame) &&
                                globalChannel == requestedChannel
                        } == true
                        logStatus(
                            "7C出货结果",
                            "柜=${vendResult.box}, 货道=${vendResult.channel}, " +
                                "全局货道=${globalChannel ?: "未知"}, " +
                                "结果码=${vendResult.result}, 当前订单匹配=$matchesCurrentCommand"
                        )
                        // Only a handshake vend in ACKED state can finish on a result. Results
                        // that do not match are logged, and parsing continues with the next frame.
                        if (!useInventoryPolling && vendState == VEND_STATE_ACKED && matchesCurrentCommand) {
                            vendState = VEND_STATE_IDLE
                            finishCommand(
                                CommandState.SUCCESS,
                                resultCode = vendResult.result
                            )
                            return
                        }
                        AppLog.import(
                            TAG,
                            "EasyTouch ignore vend result for current command: " +
                                "state=$vendState, frame=$frame"
                        )
                        continue
                    }

                    when {
                        // For an inventory poll, the ACK returns the state to IDLE and records
                        // progress. With 3 frames, the ACK after the third send sees index 3 ≥ 3
                        // and succeeds; otherwise the ready timeout waits for the next poll. A
                        // handshake vend moves to ACKED and keeps its plan timeout running.
                        ConfigParser.hasStatus00(frame) -> {
                            if (vendState == VEND_STATE_SUBMITTED) {
                                if (useInventoryPolling) {
                                    vendState = VEND_STATE_IDLE
                                    sessionState.updateProgress(commandId, commandFrameIndex.get())
                                    if (commandFrameIndex.get() >= commandFrames.size) {
                                        finishCommand(CommandState.SUCCESS)
                                    } else {
                                        resetTimeout(SEND_READY_TIMEOUT_MS)
                                    }
                                } else {
                                    Delay.pause()
                                    vendState = VEND_STATE_ACKED
                                    logStatus("主控ACK", "出货命令已确认，等待7C结果")
                                }
                            }
                        }
                        // A NAK ends the command in any state except IDLE.
                        ConfigParser.hasStatus15(frame) -> {
                            if (vendState != VEND_STATE_IDLE) {
                                logStatus("主控NAK", "出货命令被主控拒绝")
                                vendState = VEND_STATE_IDLE
                                finishCommand(CommandState.NAK, "controller NAK")
                            }
                        }
                        // Until a startup frame is seen, every poll is answered with a query
                        // frame. After that, handshake, ACKED and inventory branches decide the
                        // reply.
                        ConfigParser.hasPollFrame(frame) -> {
                            when {
                                !sessionState.isStartupFrameSeen() -> {
                                    trySendFrame(port, VendFrameCodec.buildQueryFrame())
                                }
                                !useInventoryPolling && vendState == VEND_STATE_ACKED -> {
                                    trySendFrame(port, VendFrameCodec.encodeAddress())
                                }
                                // A handshake vend in IDLE or SUBMITTED state resends the routed
                                // frame on each poll, but arms the plan timeout only on the first
                                // send from IDLE.
                                !useInventoryPolling -> {
                                    val defaultFrame = commandFrames.lastOrNull()
                                    val observedBoxes = sessionState.getBoxes()
                                    val channelInfoBoxes = sessionState.getChannelInfoBoxes()
                                    val routedFrame = VendFrameCodec.rewriteIfChannelListed(
                                        defaultFrame,
                                        observedBoxes,
                                        channelInfoBoxes
                                    )
                                    // Routing is null while the target box lacks channel info. The
                                    // poll is then answered with a plain address frame, and the
                                    // vend waits for a later poll.
                                    if (routedFrame == null) {
                                        AppLog.import(
                                            TAG,
                                            "EasyTouch vend waits for channel info: " +
                                                "observedBoxes=$observedBoxes, " +
                                                "channelInfoBoxes=$channelInfoBoxes"
                                        )
                                        logStatus(
                                            "目标柜不可用",
                                            "目标柜=${VendFrameCodec.findObservedBox(defaultFrame, observedBoxes) ?: "未发现"}, " +
                                                "已发现柜=$observedBoxes, 有货道信息柜=$channelInfoBoxes"
                                        )
                                        trySendFrame(port, VendFrameCodec.encodeAddress())
                                        continue
                                    }
                                    AppLog.import(
                                        TAG,
                                        "EasyTouch send vend frame: ${decodeFrame(routedFrame)}"
                                    )
                                    Delay.log("port=$port, ${decodeFrame(routedFrame)}")
                                    logStatus(
                                        "runtime实际发送",
                                        "port=$port, ${decodeFrame(routedFrame)}"
                                    )
                                    submittedVendFrame = routedFrame
                                    trySendFrame(port, routedFrame)
                                    if (vendState == VEND_STATE_IDLE) {
                                        vendState = VEND_STATE_SUBMITTED
                                        resetTimeout(plan.timeoutMs)
                                    }
                                }
                                // While an ACK is awaited, the previous frame is resent. If no
                                // frame was written yet, index − 1 is −1 and nothing is sent.
                                vendState == VEND_STATE_SUBMITTED -> {
                                    val retryFrame = commandFrames.getOrNull(
                                        commandFrameIndex.get() - 1
                                    )
                                    if (retryFrame != null) {
                                        trySendFrame(port, retryFrame)
                                    }
                                }
                                else -> {
                                    // The index advances only on a successful write, but the state
                                    // becomes SUBMITTED either way. When no frame remains at the
                                    // index, the command ends as TIMEOUT.
                                    val pollFrame = commandFrames.getOrNull(commandFrameIndex.get())
                                    if (pollFrame != null) {
                                        if (trySendFrame(port, pollFrame)) {
                                            commandFrameIndex.incrementAndGet()
                                        }
                                        if (vendState == VEND_STATE_IDLE) {
                                            vendState = VEND_STATE_SUBMITTED
                                            resetTimeout(plan.timeoutMs)
                                        }
                                    } else {
                                        trySendFrame(port, VendFrameCodec.encodeAddress())
                                        finishCommand(
                                            CommandState.TIMEOUT,
                                            "queued command ended without final ACK"
                                        )
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onDataReceived(serialPort: String?, data: ByteArray?, size: Int) {
                // Data from other ports, empty reads and reads after the command has finished are
                // ignored.
                if (serialPort != port || data == null || size <= 0 || finished.get()) {
                    return
                }
                val rawData = try {
                    HexUtils.toHex(data, 0, size)
                } catch (e: Exception) {
                    AppLog.error(TAG, "EasyTouch encode response failed: ${e.message}", e)
                    return
                }
                // Conversion to hex happens on the reading thread, and parsing is posted to the
                // worker so it runs alongside timeouts without overlapping them.
                workerHandler.post {
                    handleResponse(rawData)
                }
            }
        }
        cancelCommand = {
            finishCommand(
                CommandState.CANCELLED,
                "main-board runtime released",
                flushInventory = false
            )
        }
        // Undoes afterSubmit's registrations when the command fails to start. It touches the
        // handler only if the handler was ever created.
        val onFailed = {
            PortReader.removeListener(listener)
            if (workerHandlerDelegate.isInitialized()) {
                workerHandlerDelegate.value.removeCallbacks(timeoutRunnable)
            }
            sessionState.setCommandActive(false)
            sessionState.setCommandState(commandId, CommandState.CANCELLED, "command start failed")
            if (useInventoryPolling) {
                synchronized(priorityLock) { activeInventoryCancellation = null }
            }
            synchronized(priorityLock) {
                if (activeCommandCancellation === cancelCommand) {
                    activeCommandCancellation = null
                }
            }
        }
        val result = CommandRunner.runCommand(
            tag = TAG,
            commandRunning = commandRunning,
            onFailed = onFailed,
            afterSubmit = {
                synchronized(priorityLock) {
                    if (shutdown.get()) throw IllegalStateException("runtime is shut down")
                    activeCommandCancellation = cancelCommand
                    commandId = sessionState.startCommand(commandFrames.size)
                    sessionState.setCommandActive(true)
                    PortReader.addListener(listener)
                    resetTimeout(SEND_READY_TIMEOUT_MS)
                    if (useInventoryPolling) {
                        // Requeues only the frames not yet written, at the front of the queue,
                        // then ends as CANCELLED without flushing. For example, with 5 frames and
                        // index 2, frames 2–4 are prepended; frame 1, if still awaiting its ACK,
                        // is not requeued.
                        activeInventoryCancellation = {
                            val remainingFrames = plan.frames.drop(commandFrameIndex.get())
                            if (remainingFrames.isNotEmpty()) {
                                enqueueInventory(
                                    portResolver = portResolver,
                                    plan = plan.copy(frames = remainingFrames),
                                    highPriority = true
                                )
                            }
                            finishCommand(
                                CommandState.CANCELLED,
                                "paused for priority vend",
                                flushInventory = false
                            )
                        }
                    }
                }
            }
        )
        // Any non-SENT start result completes the signal, so callers of sendSuspend do not wait
        // forever.
        if (result != VendStatus.SENT) {
            signal.test(result)
        }
        return result
    }

    /** 打印命令执行状态。 */
    private fun logStatus(title: String, message: String) {
        // Title and message are joined with a full-width colon and emitted as one diagnostic
        // event.
        Logger2.dispatch(
            BoardEvent.Diagnostic(
                DRIVER_ID,
                title + "：" + message
            )
        )
    }

    /** 解析并上报目标货道库存。 */
    private fun reportChannelInfo(
        globalChannel: Int,
        channelInventories: List<ConfigParser.ChannelInventory>,
        channelGoods: List<ConfigParser.ChannelGoods>
    ) {
        if (channelInventories.isEmpty() && channelGoods.isEmpty()) return
        // Nothing is logged when the channel cannot be resolved to a target.
        val target = VendFrameCodec.resolveTarget(globalChannel.toString()) ?: return
        val observedBoxes = sessionState.getBoxes()
        // Indexes the observed boxes at target.box − 11, so target.box 12 picks observedBoxes[1].
        // An index that is out of range or negative falls back to target.box.
        val box = observedBoxes.getOrNull(target.box - 11) ?: target.box
        // Data from the current frame wins, and the session tracker's stored values are used only
        // when the frame has none for this box and channel.
        val inventory = channelInventories.firstOrNull {
            it.box == box && it.channel == target.channel
        }?.quantity ?: sessionState.getChannelInventory(box, target.channel)
        val goods = (channelGoods.firstOrNull {
            it.box == box && it.channel == target.channel
        } ?: sessionState.getChannelGoods().firstOrNull {
            it.box == box && it.channel == target.channel
        })?.goodsId
        logStatus(
            "目标货道信息",
            "柜=$box, 货道=${target.channel}, 库存=${inventory ?: "未知"}, " +
                "商品=${goods ?: "未知"}"
        )
    }

    /** 保存待继续执行的库存队列。 */
    private fun enqueueInventory(
        portResolver: (BoardRole) -> String?,
        plan: Response2,
        highPriority: Boolean = false
    ) {
        // Frames offered after shutdown are dropped.
        if (shutdown.get()) return
        synchronized(priorityLock) {
            val pending = pendingInventory
            // The first plan queued becomes the template, so later merges keep its portResolver
            // and settings.
            if (pending == null) {
                pendingInventory = PendingInventory(
                    portResolver = portResolver,
                    template = plan,
                    frames = plan.frames.toMutableList()
                )
            } else if (highPriority) {
                // With queued frames [A, B], a paused remainder [C] becomes [C, A, B], so
                // interrupted work resumes before older queued work.
                pending.frames.addAll(0, plan.frames)
            } else {
                pending.frames.addAll(plan.frames)
            }
        }
    }

    /** 停止串口读取并释放运行时。 */
    override fun shutdown() {
        // Idempotent: only the first call goes on.
        if (!shutdown.compareAndSet(false, true)) return
        val cancellation = synchronized(priorityLock) {
            pendingInventory = null
            // Only one handle is invoked. The command handle is preferred, and it finishes without
            // flushing inventory.
            val cancellation = activeCommandCancellation ?: activeInventoryCancellation
            activeCommandCancellation = null
            activeInventoryCancellation = null
            cancellation
        }
        cancellation?.invoke()
        synchronized(priorityLock) {
            pendingInventory = null
        }
        sessionState.setCommandActive(false)
        if (workerHandlerDelegate.isInitialized()) {
            // The handler is released and the thread is quit and joined only if they were created.
            workerHandlerDelegate.value.release(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThreadDelegate.value.quit()
            joinQuietly(workerThreadDelegate.value)
        }
        // Cleared last, after the worker has been stopped.
        commandRunning.set(false)
    }
}

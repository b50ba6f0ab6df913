/*
 * Runs EasyTouch board commands over one serial port, using a worker thread that starts only when
 * first needed. There are three send paths: direct sends that wait for nothing; queued inventory
 * frames, each sent on a controller poll and confirmed by an ACK; and a single vend frame, sent on
 * a poll once its box is ready, that waits for an ACK and then a matching 7C result. For each
 * stateful command, execute installs a data listener and a timeout runnable, and its local finish
 * function removes both, updates the shared session state, completes the deferred result and
 * resumes queued inventory. The commandRunning flag admits one stateful command at a time.
 * Inventory plans that arrive while it is set are merged into pendingInventory, and a vend pauses
 * a running inventory command. The priorityLock guards the queue, the cancellation hooks and every
 * serial send.
 */
package com.syravio.temon_mainboard.boards.easy_touch.protocol

import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchRuntimeTrace
import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchSerialNumber
import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchSessionState
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.RuntimeCommandGuard
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.quitCompat
import com.syravio.temon_mainboard.runtime.BoardRuntime
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.HexCodec
import com.syravio.temon_mainboard.runtime.sendHex
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

/**
 * The session state collects startup, box, channel, inventory and goods data from every received
 * frame and decides when a vend frame may go out. The default value creates a fresh state for each
 * runtime.
 */
class EasyTouchCommandRuntime(
    private val sessionState: EasyTouchSessionState = EasyTouchSessionState()
) : BoardCommandExecutor {
    /**
     * The lazy delegates are kept as their own fields so that shutdown and the start-failure
     * cleanup can check isInitialized. Without that check, they would start the thread just to
     * stop it.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("easytouch-command-runtime").apply { start() }
    }
    private val workerThread by workerThreadDelegate
    private val workerHandlerDelegate = lazy { CoroutineHandler(workerThread.looper) }
    private val workerHandler by workerHandlerDelegate
    /**
     * Set from the start of a stateful command until finish runs. The direct fire-and-forget path
     * neither reads nor sets it.
     */
    private val commandRunning = AtomicBoolean(false)
    /**
     * One-way flag. Once set, execute refuses to start, nothing more is queued and sendIfActive
     * sends nothing.
     */
    private val shutdown = AtomicBoolean(false)

    companion object {
        // Armed when a command starts and again between queued frames, to cover the wait for the
        // next poll. The plan's own timeoutMs covers the wait after a frame has been submitted.
        private const val SEND_READY_TIMEOUT_MS = 5_000L
        private const val SUCCESS_RESULT_CODE = 0
        private const val DRIVER_ID = "easy_touch"
        private const val TAG = "EasyTouchCommandRuntime"
        // The wait states. IDLE awaits nothing. SUBMITTED means a frame was sent and its ACK is
        // awaited. ACKED is used only for vends and means the 7C result is awaited; queued polling
        // goes back to IDLE after each ACK.
        private const val VEND_STATE_IDLE = 0
        private const val VEND_STATE_SUBMITTED = 1
        private const val VEND_STATE_ACKED = 2

        // Builds log text only. An unparsable frame is returned prefixed with "invalid=", and a
        // frame that is not 46 hex characters starting with 7603 is returned normalized but
        // unsplit. Fields are fixed two-character slices; for example, characters 4 to 5 reading
        // "0B" give box=11.
        private fun describeVendFrame(frame: String): String {
            val normalized = EasyTouchCommandBuilder.normalizeFrame(frame) ?: return "invalid=$frame"
            if (normalized.length != 46 || !normalized.startsWith("7603")) return normalized
            return "hex=$normalized, box=${normalized.substring(4, 6).toInt(16)}, vendType=${normalized.substring(6, 8).toInt(16)}, channel=${normalized.substring(8, 10).toInt(16)}, price=0x${normalized.substring(10, 16)}, payType=0x${normalized.substring(16, 18)}, order=${normalized.substring(18, 24)}"
        }
    }
    /**
     * The portResolver and template come from the first plan that was queued, and later plans only
     * add frames. The merged run therefore uses the first plan's timeout and modes.
     */
    data class PendingInventoryCommand(
        val portResolver: (PortRole) -> String?,
        val template: CommandPlan,
        val frames: MutableList<FrameToSend>
    )
    /**
     * Guards pendingInventory, both cancellation hooks and all serial sends. It also guards the
     * check-send-count step for queued frames, so the pause hook sees a consistent sent count.
     */
    private val priorityLock = Any()
    private var pendingInventory: PendingInventoryCommand? = null

    /**
     * Replaced by every stateful start. The direct path replaces it only when it is null or
     * already completed.
     */
    @Volatile
    private var activeCompletion: CompletableDeferred<BoardCommandResult>? = null
    /**
     * Cancel hook of the running stateful command, used by cancelActive and shutdown. The
     * inventory hook below is set only for queued polling and pauses that command for a vend.
     */
    private var activeCommandCancellation: (() -> Unit)? = null
    private var activeInventoryCancellation: (() -> Unit)? = null

    private fun diagnostic(title: String, message: String) {
        BoardRuntime.emit(BoardEvent.Diagnostic(DRIVER_ID, "$title：$message"))
    }

    /**
     * Looks up stock and goods for the vend target in the frame's lists, falling back to stored
     * session data. The box maps through index target.box - 11 of the observed boxes, or stays as
     * target.box if that index is missing. For example, target.box 12 with observed [3, 5] gives
     * box 5, and box 20 with the same list gives 20.
     */
    private fun diagnosticInventory(
        localChannel: Int,
        inventories: List<EasyTouchParser.ChannelInventory>,
        goods: List<EasyTouchParser.ChannelGoods>
    ) {
        // Frames that carry no inventory or goods data are skipped, so polls and ACKs do not
        // repeat this diagnostic.
        if (inventories.isEmpty() && goods.isEmpty()) return
        val target = EasyTouchCommandBuilder.vendTarget(localChannel.toString()) ?: return
        val observedBoxes = sessionState.observedBoxes()
        val physicalBox = observedBoxes.getOrElse(target.box - 11) { target.box }
        val quantity = inventories.firstOrNull {
            it.box == physicalBox && it.channel == target.channel
        }?.quantity ?: sessionState.channelInventory(physicalBox, target.channel)
        val goodsId = (goods.firstOrNull {
            it.box == physicalBox && it.channel == target.channel
        } ?: sessionState.channelGoods().firstOrNull {
            it.box == physicalBox && it.channel == target.channel
        })?.goodsId
        diagnostic("目标货道信息", "柜=$physicalBox, 货道=${target.channel}, 库存=${quantity ?: "未知"}, 商品=${goodsId ?: "未知"}")
    }

    /**
     * The first plan creates the pending entry. Later plans append their frames, or with priority
     * insert them at the front. For example, pending [C] plus paused remaining [A, B] with
     * priority gives [A, B, C].
     */
    private fun enqueueInventory(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
        priority: Boolean = false
    ) {
        if (shutdown.get()) return
        synchronized(priorityLock) {
            val existing = pendingInventory
            if (existing == null) {
                pendingInventory = PendingInventoryCommand(portResolver, plan, plan.frames.toMutableList())
            } else if (priority) {
                existing.frames.addAll(0, plan.frames)
            } else {
                existing.frames.addAll(plan.frames)
            }
        }
    }

    /**
     * Takes and clears the queue under the lock, then runs execute on the worker thread, so the
     * run starts only after the current finish call has returned. If a command is running again by
     * then, execute re-queues the frames and returns SENT. Any other result is only logged.
     */
    private fun resumePendingInventory() {
        if (shutdown.get()) return
        val pending = synchronized(priorityLock) {
            pendingInventory.also { pendingInventory = null }
        } ?: return
        if (pending.frames.isEmpty()) return
        workerHandler.post {
            BoardLog.i(TAG, "Resume EasyTouch inventory queue: frames=${pending.frames.size}")
            val result = execute(
                portResolver = pending.portResolver,
                plan = pending.template.copy(frames = pending.frames.toList())
            )
            if (result != BoardCommandResult.SENT) {
                BoardLog.e(TAG, "Failed to resume EasyTouch inventory queue: result=$result")
            }
        }
    }

    /**
     * Returns false without writing once shutdown is set. Holding priorityLock orders each send
     * against queue changes, cancellation and the start block.
     */
    private fun sendIfActive(port: String, frame: String): Boolean = synchronized(priorityLock) {
        if (shutdown.get()) false else sendHex(port, frame)
    }

    /**
     * Awaits whichever completion is current when called, because each stateful start replaces it.
     * Returns SENT if no command was ever started.
     */
    override suspend fun awaitCompletion(): BoardCommandResult =
        activeCompletion?.await() ?: BoardCommandResult.SENT

    /**
     * The hook is read under the lock but called outside it. The completed check inside finish
     * makes any second call a no-op.
     */
    override fun cancelActive() {
        synchronized(priorityLock) { activeCommandCancellation }?.invoke()
    }

    /**
     * Single-port form: only the MAIN role resolves to the given port, and every other role
     * resolves to null.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role -> if (role == PortRole.MAIN) port else null }, plan)

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan
    ): BoardCommandResult {
        // After shutdown nothing starts. An unsupported plan or a blank main port is rejected
        // before any state changes.
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        val unsupportedReason = unsupportedReason(plan)
        if (unsupportedReason != null) {
            BoardLog.e(TAG, "Unsupported EasyTouch command plan: $unsupportedReason")
            return BoardCommandResult.UNSUPPORTED
        }
        val port = portResolver(PortRole.MAIN).orEmpty()
        if (port.isBlank()) {
            BoardLog.e(TAG, "Unsupported EasyTouch command plan: missing main port")
            return BoardCommandResult.UNSUPPORTED
        }

        // Fire-and-forget: frames go out in order and stop at the first failed send, leaving
        // earlier ones sent. A running command's completion is kept; otherwise the completion is
        // already done.
        if (plan.sendMode == SendMode.DIRECT && plan.responseMode == ResponseMode.NONE) {
            plan.frames.forEach { frame ->
                if (shutdown.get() || !sendIfActive(port, frame.hex)) return BoardCommandResult.START_FAILED
            }
            return BoardCommandResult.SENT.also {
                // The `!= false` test is true both for null and for a completed deferred, so a
                // running stateful command's completion is never replaced by this path.
                if (activeCompletion?.isCompleted != false) activeCompletion = CompletableDeferred(it)
            }
        }

        val queuedPolling = plan.sendMode == SendMode.QUEUED_POLLING
        val vendCommand = plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND
        // Inventory is never rejected while a command runs. Its frames join the pending queue,
        // which the running command's finish resumes.
        if (queuedPolling && commandRunning.get()) {
            enqueueInventory(portResolver, plan)
            BoardLog.i(TAG, "Queue EasyTouch inventory behind active command: frames=${plan.frames.size}")
            // The command may have finished after the check above, so the queue is resumed here.
            if (!commandRunning.get()) resumePendingInventory()
            return BoardCommandResult.SENT
        }
        // Calling the inventory hook re-queues its unsent frames at the front and finishes it as
        // CANCELLED, which clears commandRunning so the compareAndSet below can succeed. The pause
        // itself does not resume the queue; the vend's finish does.
        if (vendCommand) {
            val resumeInventory = synchronized(priorityLock) { activeInventoryCancellation }
            if (resumeInventory != null) {
                BoardLog.i(TAG, "Pause EasyTouch inventory queue for priority vend")
                resumeInventory()
            }
        }
        // Losing this race rejects a vend with COMMAND_RUNNING, while inventory is queued instead,
        // with the same re-check as above.
        if (!commandRunning.compareAndSet(false, true)) {
            if (queuedPolling) {
                enqueueInventory(portResolver, plan)
                if (!commandRunning.get()) resumePendingInventory()
                return BoardCommandResult.SENT
            }
            BoardLog.e(TAG, "EasyTouch command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }
        val completion = CompletableDeferred<BoardCommandResult>()
        activeCompletion = completion

        val frames = plan.frames.map { it.hex }
        // Taken from the first frame and used to match 7C results. When it is null, no
        // VendCallback is emitted and no target-channel diagnostic is logged.
        val vendChannel = frames.firstOrNull()?.let { frame ->
            EasyTouchCommandBuilder.globalChannelFromVendFrame(frame)
        }
        if (vendCommand) {
            diagnostic("测试下发计划", frames.firstOrNull()?.let { describeVendFrame(it) } ?: "出货帧无效")
        }
        // Counts queued frames actually written, including one still waiting for its ACK. The
        // pause hook reads it to work out which frames remain.
        val sentFrameCount = AtomicInteger(0)
        // Makes finish run once. The listener and the timeout also check it so late frames are
        // dropped.
        val completed = AtomicBoolean(false)
        // Declared lateinit because finish refers to activeCancel and timeout. Both are assigned
        // before RuntimeCommandGuard.start runs anything that could call finish.
        lateinit var activeCancel: () -> Unit
        lateinit var timeout: Runnable
        // These locals are changed by the listener's posted work and by the timeout, and both run
        // on the worker thread.
        var waitState = VEND_STATE_IDLE
        var currentCommandId = 0L
        var submittedVendFrame: String? = null
        var listener: BoardSerialFacade.OnDataReceivedListener? = null

        // Clean-up order: clear the inventory hook, detach the listener, cancel the timeout, close
        // the session command, and clear the command hook only if it is still this command's. A
        // newer command may already hold that hook. commandRunning is released before the deferred
        // completes, so an awaiting caller can start the next command at once.
        fun finish(
            commandState: EasyTouchCommandState,
            completionReason: String = "",
            resumeInventory: Boolean = true,
            vendResultCode: Int? = null
        ) {
            if (!completed.compareAndSet(false, true)) return
            if (queuedPolling) synchronized(priorityLock) { activeInventoryCancellation = null }
            listener?.let { BoardSerialFacade.removeOnDataReceived(it) }
            workerHandler.removeCallbacks(timeout)
            sessionState.setCommandActive(false)
            sessionState.finishCommand(currentCommandId, commandState, completionReason)
            synchronized(priorityLock) {
                if (activeCommandCancellation === activeCancel) activeCommandCancellation = null
            }
            commandRunning.set(false)
            completion.complete(
                if (commandState == EasyTouchCommandState.SUCCESS) {
                    BoardCommandResult.SENT
                } else {
                    BoardCommandResult.START_FAILED
                }
            )
            // Only a vend with a known channel reports a VendCallback. Cancellation, whether from
            // a pause, shutdown or cancelActive, reports nothing.
            if (vendCommand && commandState != EasyTouchCommandState.CANCELLED && vendChannel != null) {
                val failure: VendFailure? = when (commandState) {
                    EasyTouchCommandState.SUCCESS -> null
                    EasyTouchCommandState.NAK -> VendFailure(
                        vendErrorCode = VendErrorCode.COMMAND_REJECTED,
                        protocolCode = 0x15,
                        profileId = DRIVER_ID
                    )
                    EasyTouchCommandState.TIMEOUT -> VendFailure(
                        vendErrorCode = VendErrorCode.RESULT_TIMEOUT,
                        profileId = DRIVER_ID
                    )
                    else -> VendFailure(VendErrorCode.INTERNAL_ERROR, profileId = DRIVER_ID)
                }
                // An explicit 7C result code comes first, then the failure's wire code. For
                // example, SUCCESS with result 3 gives success=false, code=3 and the message 出货失败.
                val code = vendResultCode
                    ?: failure?.vendErrorCode?.wireCode
                    ?: VendErrorCode.INTERNAL_ERROR.wireCode
                BoardRuntime.emit(
                    BoardEvent.VendCallback(
                        driverId = DRIVER_ID,
                        channel = vendChannel.toString(),
                        success = commandState == EasyTouchCommandState.SUCCESS && code == 0,
                        code = code,
                        message = completionReason.ifBlank {
                            if (code == 0) "出货成功" else "出货失败"
                        },
                        failure = failure
                    )
                )
                diagnostic(
                    "测试结束",
                    "货道=$vendChannel, 状态=${commandState.name}, 结果码=$code" +
                        completionReason.ifBlank { null }?.let { ", 原因=$it" }.orEmpty()
                )
            }
            // A pause or cancellation passes false here so the queue it just changed is not
            // restarted.
            if (resumeInventory) resumePendingInventory()
        }

        // Only one timeout is ever pending; each call replaces the earlier one.
        fun scheduleTimeout(delayMs: Long) {
            workerHandler.removeCallbacks(timeout)
            workerHandler.postDelayed(timeout, delayMs)
        }

        // The wait target only labels the log and the reason. A vend that times out reports a
        // RESULT_TIMEOUT failure through finish.
        timeout = Runnable {
            val waitTarget = when {
                queuedPolling -> "queued command poll/ACK"
                waitState == VEND_STATE_ACKED -> "vend result"
                else -> "vend ACK/result"
            }
            BoardLog.e(TAG, "EasyTouch command timeout waiting for $waitTarget")
            diagnostic("等待超时", waitTarget)
            waitState = VEND_STATE_IDLE
            finish(
                commandState = EasyTouchCommandState.TIMEOUT,
                completionReason = waitTarget
            )
        }

        // This listener exists for one command. It filters by port and completion, and encodes
        // bytes on the caller's thread. All parsing and state changes are posted to the worker
        // thread. Its frameDecoder keeps partial frames across chunks, so one frame split over two
        // reads is still handled.
        listener = object : BoardSerialFacade.OnDataReceivedListener {
            private val frameDecoder = EasyTouchFrameDecoder()

            override fun onDataReceived(listenedPort: String?, data: ByteArray?, length: Int) {
                if (listenedPort == port && data != null && length > 0 && !completed.get()) {
                    val responseHex = try {
                        HexCodec.encode(data, 0, length)
                    } catch (exception: Exception) {
                        BoardLog.e(TAG, "EasyTouch encode response failed: ${exception.message}", exception)
                        return
                    }
                    workerHandler.post {
                        if (completed.get()) return@post
                        for (frame in frameDecoder.append(responseHex)) {
                            // After completion or shutdown, the rest of the decoded frames are
                            // dropped and none of them are answered.
                            if (completed.get() || shutdown.get()) continue
                            if (EasyTouchParser.isStartupFrame(frame)) {
                                sessionState.markStartupFrame(frame)
                                val cabinetTypes = sessionState.cabinetTypes()
                                diagnostic(
                                    "柜体发现",
                                    cabinetTypes.takeIf { it.isNotEmpty() }
                                        ?.joinToString(",", prefix = "类型=")
                                        ?: "启动帧未声明柜体类型"
                                )
                            }
                            // Startup challenges and info frames are acknowledged on any command
                            // path, not only during vends.
                            EasyTouchParser.startupChallengeAck(frame)?.let { ack ->
                                sendIfActive(port, ack)
                            }
                            EasyTouchParser.infoFrameAcks(
                                frame = frame,
                                shouldAck73 = sessionState.shouldAck73()
                            ).forEach { ack ->
                                sendIfActive(port, ack)
                            }
                            // Every frame feeds the session state, even during inventory, so later
                            // vends find boxes and channel info already known.
                            val infoBoxes = EasyTouchParser.infoFrameBoxes(frame)
                            val channelInfoBoxes = EasyTouchParser.channelInfoBoxes(frame)
                            val inventories = EasyTouchParser.channelInventories(frame)
                            val goods = EasyTouchParser.channelGoods(frame)
                            sessionState.observe(infoBoxes)
                            sessionState.observeChannelInfo(channelInfoBoxes)
                            sessionState.observeInventories(inventories)
                            sessionState.observeGoods(goods)
                            val systemConfig = EasyTouchParser.systemConfig(frame)
                            sessionState.observeSystemConfig(systemConfig)
                            if (infoBoxes.isNotEmpty() || channelInfoBoxes.isNotEmpty()) {
                                diagnostic(
                                    "货道信息",
                                    "已发现柜=${sessionState.observedBoxes()}, 有货道信息柜=${sessionState.channelInfoBoxes()}"
                                )
                            }
                            if (vendChannel != null) diagnosticInventory(vendChannel, inventories, goods)
                            if (systemConfig != null) {
                                diagnostic(
                                    "柜体状态",
                                    "柜=${systemConfig.address}, 左温=${systemConfig.leftActualTemp}, 右温=${systemConfig.rightActualTemp}, 灯=${systemConfig.lightState}"
                                )
                            }
                            // Every 7C result is acknowledged, even one that does not match this
                            // command. The match needs the result to fit the submitted frame and
                            // its box and channel, mapped with 48 channels per box, to equal
                            // vendChannel.
                            val vendResult = EasyTouchParser.vendResult(frame)
                            if (vendResult != null) {
                                sendIfActive(port, EasyTouchCommandBuilder.ack("7C"))
                                val globalChannel = sessionState.globalChannel(
                                    vendResult.box,
                                    vendResult.channel,
                                    channelsPerBox = 48
                                )
                                val currentVendResult = submittedVendFrame?.let {
                                    EasyTouchParser.vendResultMatchesVendFrame(frame, it)
                                } == true && globalChannel == vendChannel
                                diagnostic(
                                    "7C出货结果",
                                    "柜=${vendResult.box}, 货道=${vendResult.channel}, 全局货道=${globalChannel ?: "未知"}, 结果码=${vendResult.result}, 当前订单匹配=$currentVendResult"
                                )
                                // The command succeeds only after the ACK. A 7C that arrives while
                                // still SUBMITTED, or one for another order, is logged and
                                // ignored.
                                if (!queuedPolling && waitState == VEND_STATE_ACKED && currentVendResult) {
                                    waitState = VEND_STATE_IDLE
                                    finish(
                                        commandState = EasyTouchCommandState.SUCCESS,
                                        vendResultCode = vendResult.result
                                    )
                                } else {
                                    BoardLog.i(
                                        TAG,
                                        "EasyTouch ignore vend result for current command: state=$waitState, frame=$frame"
                                    )
                                }
                                // A 7C frame is never also treated as an ACK, NAK or poll.
                                continue
                            }

                            when {
                                // For queued polling, an ACK confirms the frames sent so far, then
                                // either finishes or waits up to five seconds for the next poll.
                                // For a vend, the timeout armed at send time keeps running, so
                                // plan.timeoutMs covers both the ACK and the 7C result.
                                EasyTouchParser.isAckFrame(frame) -> {
                                    if (waitState == VEND_STATE_SUBMITTED) {
                                        if (queuedPolling) {
                                            waitState = VEND_STATE_IDLE
                                            sessionState.confirmFrames(
                                                currentCommandId,
                                                sentFrameCount.get()
                                            )
                                            if (sentFrameCount.get() >= frames.size) {
                                                finish(commandState = EasyTouchCommandState.SUCCESS)
                                            } else {
                                                scheduleTimeout(SEND_READY_TIMEOUT_MS)
                                            }
                                        } else {
                                            EasyTouchRuntimeTrace.markVendAccepted()
                                            waitState = VEND_STATE_ACKED
                                            diagnostic("主控ACK", "出货命令已确认，等待7C结果")
                                        }
                                    }
                                }
                                // A NAK fails the command in any waiting state. In IDLE nothing is
                                // pending, so it is ignored.
                                EasyTouchParser.isNakFrame(frame) -> {
                                    if (waitState != VEND_STATE_IDLE) {
                                        diagnostic("主控NAK", "出货命令被主控拒绝")
                                        waitState = VEND_STATE_IDLE
                                        finish(
                                            commandState = EasyTouchCommandState.NAK,
                                            completionReason = "controller NAK"
                                        )
                                    }
                                }
                                EasyTouchParser.isPollFrame(frame) -> {
                                    // Until startup info has been seen, every poll is answered
                                    // only with a controller restart request.
                                    if (!sessionState.hasStartupInfo()) {
                                        sendIfActive(port, EasyTouchCommandBuilder.restartController())
                                        continue
                                    }
                                    if (queuedPolling) {
                                        // Still waiting for the ACK: repeat the last frame sent
                                        if (waitState == VEND_STATE_SUBMITTED) {
                                            // sentFrameCount - 1 is the index of the last frame
                                            // sent. For example, a count of 2 resends frames[1].
                                            frames.getOrNull(sentFrameCount.get() - 1)?.let { sentFrame ->
                                                sendIfActive(port, sentFrame)
                                            }
                                            continue
                                        }
                                        // For example, with frames [A, B, C] and two frames sent
                                        // and ACKed, this poll sends C and sets the count to 3.
                                        // The next ACK then sees 3 >= 3 and finishes.
                                        val queuedFrame = frames.getOrNull(sentFrameCount.get())
                                        if (queuedFrame != null) {
                                            val sent = synchronized(priorityLock) {
                                                (!completed.get() && sendIfActive(port, queuedFrame)).also {
                                                    if (it) sentFrameCount.incrementAndGet()
                                                }
                                            }
                                            if (sent && waitState == VEND_STATE_IDLE) {
                                                waitState = VEND_STATE_SUBMITTED
                                                scheduleTimeout(plan.timeoutMs)
                                            }
                                        } else {
                                            sendIfActive(port, EasyTouchCommandBuilder.ack())
                                            finish(
                                                commandState = EasyTouchCommandState.TIMEOUT,
                                                completionReason = "queued command ended without final ACK"
                                            )
                                        }
                                    } else {
                                        // While the 7C result is awaited, polls get a plain ACK
                                        // and the vend frame is not sent again.
                                        if (waitState == VEND_STATE_ACKED) {
                                            sendIfActive(port, EasyTouchCommandBuilder.ack())
                                            continue
                                        }
                                        // readyVendFrame stays null until the target box is
                                        // observed with channel info. Meanwhile each poll is ACKed
                                        // and the reason is logged.
                                        val target = frames.last()
                                        val observedBoxes = sessionState.observedBoxes()
                                        val channelInfoBoxes = sessionState.channelInfoBoxes()
                                        val ready = EasyTouchCommandBuilder.readyVendFrame(
                                            frame = target,
                                            observedBoxes = observedBoxes,
                                            channelInfoBoxes = channelInfoBoxes
                                        )
                                        if (ready != null) {
                                            BoardLog.i(
                                                TAG,
                                                "EasyTouch send vend frame: ${describeVendFrame(ready)}"
                                            )
                                            EasyTouchRuntimeTrace.updateVendFrame("port=$port, ${describeVendFrame(ready)}")
                                            diagnostic("runtime实际发送", "port=$port, ${describeVendFrame(ready)}")
                                            // Kept so a later 7C can be matched against this exact
                                            // frame. While SUBMITTED, each poll sends the frame
                                            // again, but the timeout stays as it was first armed.
                                            submittedVendFrame = ready
                                            sendIfActive(port, ready)
                                            if (waitState == VEND_STATE_IDLE) {
                                                waitState = VEND_STATE_SUBMITTED
                                                scheduleTimeout(plan.timeoutMs)
                                            }
                                        } else {
                                            BoardLog.i(
                                                TAG,
                                                "EasyTouch vend waits for channel info: observedBoxes=$observedBoxes, channelInfoBoxes=$channelInfoBoxes"
                                            )
                                            val targetBox = EasyTouchCommandBuilder.observedVendBox(target, observedBoxes)
                                            diagnostic(
                                                "目标柜不可用",
                                                "目标柜=${targetBox ?: "未发现"}, 已发现柜=$observedBoxes, 有货道信息柜=$channelInfoBoxes"
                                            )
                                            sendIfActive(port, EasyTouchCommandBuilder.ack())
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Used by cancelActive and shutdown. It does not resume the queue, and its CANCELLED state
        // means no VendCallback is emitted.
        activeCancel = {
            finish(
                commandState = EasyTouchCommandState.CANCELLED,
                completionReason = "main-board runtime released",
                resumeInventory = false
            )
        }

        // The start block registers the hooks, begins the session command, attaches the listener
        // and arms the send-ready timeout. The cleanup undoes each of these, touching the handler
        // only if it already exists, so it never starts the worker thread.
        return RuntimeCommandGuard.start(
            tag = TAG,
            commandRunning = commandRunning,
            cleanup = {
                BoardSerialFacade.removeOnDataReceived(listener)
                if (workerHandlerDelegate.isInitialized()) {
                    workerHandler.removeCallbacks(timeout)
                }
                sessionState.setCommandActive(false)
                sessionState.finishCommand(
                    currentCommandId,
                    EasyTouchCommandState.CANCELLED,
                    "command start failed"
                )
                if (queuedPolling) synchronized(priorityLock) { activeInventoryCancellation = null }
                synchronized(priorityLock) {
                    if (activeCommandCancellation === activeCancel) activeCommandCancellation = null
                }
            }
        ) {
            // Checking shutdown and installing the hooks under one lock means either shutdown
            // finds this command's hook, or this block sees the flag and throws.
            synchronized(priorityLock) {
                if (shutdown.get()) {
                    throw IllegalStateException("runtime is shut down")
                }
                activeCommandCancellation = activeCancel
                // The ID returned here ties the later confirmFrames and finishCommand calls to
                // this command.
                currentCommandId = sessionState.beginCommand(frames.size)
                sessionState.setCommandActive(true)
                BoardSerialFacade.onDataReceived(listener)
                scheduleTimeout(SEND_READY_TIMEOUT_MS)
                if (queuedPolling) {
                    activeInventoryCancellation = {
                        // Held until finish so no queued frame is sent between the count and the end.
                        synchronized(priorityLock) {
                            // Drops the frames already counted as sent. For example, with five
                            // frames and two sent, the last three go to the front of the queue.
                            val remaining = plan.frames.drop(sentFrameCount.get())
                            if (remaining.isNotEmpty()) {
                                enqueueInventory(portResolver, plan.copy(frames = remaining), priority = true)
                            }
                            finish(
                                commandState = EasyTouchCommandState.CANCELLED,
                                completionReason = "paused for priority vend",
                                resumeInventory = false
                            )
                        }
                    }
                }
            }
        }.also { result ->
            if (result != BoardCommandResult.SENT) {
                // A failed start still completes the deferred, so awaitCompletion does not hang.
                completion.complete(result)
            }
        }
    }

    /**
     * Runs once. It prefers the command hook, which cancels without re-queuing, and clears the
     * queue again afterwards so nothing added while cancelling survives. It then drops pending
     * worker work and stops the thread if it was ever started.
     */
    override fun shutdown() {
        if (!shutdown.compareAndSet(false, true)) return
        val cancellation = synchronized(priorityLock) {
            pendingInventory = null
            val active = activeCommandCancellation ?: activeInventoryCancellation
            activeCommandCancellation = null
            activeInventoryCancellation = null
            active
        }
        cancellation?.invoke()
        synchronized(priorityLock) { pendingInventory = null }
        sessionState.setCommandActive(false)
        if (workerHandlerDelegate.isInitialized()) {
            workerHandler.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThread.interrupt()
            workerThread.quitCompat()
        }
        commandRunning.set(false)
    }

    /**
     * Queued polling with ACK may carry many frames, and every other plan needs exactly one. All
     * frames must use the MAIN port, be non-blank and have a positive timeout. Only DIRECT with
     * NONE, QUEUED_POLLING with ACK and HANDSHAKE_THEN_COMMAND with ACK pass. For example, one
     * frame sent DIRECT with ACK gives "sendMode=DIRECT requires a custom runtime".
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "no frames"
        val allowQueuedInventory = plan.sendMode == SendMode.QUEUED_POLLING &&
            plan.responseMode == ResponseMode.ACK
        if (!allowQueuedInventory && plan.frames.size != 1) {
            return "EasyTouch vend requires exactly one vend frame"
        }
        if (plan.frames.any { it.portRole != PortRole.MAIN }) return "non-main port requires custom routing"
        if (plan.frames.any { it.hex.isBlank() }) return "blank frame"
        if (plan.timeoutMs <= 0L) return "invalid timeoutMs=${plan.timeoutMs}"
        if (plan.sendMode == SendMode.DIRECT && plan.responseMode == ResponseMode.NONE) return null
        if (allowQueuedInventory) return null
        if (plan.sendMode != SendMode.HANDSHAKE_THEN_COMMAND) return "sendMode=${plan.sendMode} requires a custom runtime"
        if (plan.responseMode != ResponseMode.ACK) return "responseMode=${plan.responseMode} requires a custom runtime"
        return null
    }
}

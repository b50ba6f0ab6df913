/*
 * Runs EasyTouch board commands over a serial port. It validates a CommandPlan, then either writes
 * the frames directly or registers a serial listener that feeds decoded frames into a per-command
 * state machine on a dedicated handler thread. Vend commands send their one frame when the
 * controller polls, then wait for an ACK and a vend result. Queued polling commands send one frame
 * per poll and move to the next frame on each ACK. commandRunning lets only one command own the
 * listener; inventory plans that arrive while it is taken are merged into pendingInventory and
 * resumed after finish, and a vend pauses a running inventory command through
 * activeInventoryCancellation.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch

import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandBuilder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandProgress
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandState
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchFrameDecoder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchParser
import android.os.Handler
import android.os.HandlerThread
import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.helper.serial.sendHex
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandExecutor
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.FrameToSend
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.RuntimeCommandGuard
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * EasyTouch 商品类硬件控制执行器。
 */
class EasyTouchCommandRuntime(
    internal val sessionState: EasyTouchSessionState = EasyTouchSessionState()
) : BoardCommandExecutor {
    /**
     * Holds inventory work waiting to run. The resolver and template come from the first plan
     * enqueued; later plans only add frames, so the whole batch runs with that first plan's
     * timeout and resolver.
     */
    data class PendingInventoryCommand(
        val portResolver: (PortRole) -> String?,
        val template: CommandPlan,
        val frames: MutableList<FrameToSend>
    )

    // 串口解析、ACK、命令确认和超时都在单独线程上执行。
    private val workerThread: HandlerThread by lazy {
        /**
         * Started on first access to workerHandler, so a runtime that only sends DIRECT frames
         * never starts it.
         */
        HandlerThread("easytouch-command-runtime").also { it.start() }
    }
    private val workerHandler: Handler by lazy {
        Handler(workerThread.looper)
    }
    /**
     * Set by the compareAndSet in execute and cleared by finish; it is the one gate that lets a
     * single command own the serial listener at a time.
     */
    private val commandRunning = AtomicBoolean(false)
    // 保护 pendingInventory 和 activeInventoryCancellation。
    private val priorityLock = Any()
    /**
     * Merged inventory frames that run after the current command; resumePendingInventory reads and
     * clears it in one locked step.
     */
    private var pendingInventory: PendingInventoryCommand? = null
    /**
     * Non-null only while a queued polling command runs; calling it re-queues the unsent frames
     * and ends that command as CANCELLED.
     */
    private var activeInventoryCancellation: (() -> Unit)? = null

    /**
     * The checks run in order, so the first failing rule supplies the message. A
     * QUEUED_POLLING/ACK plan with three MAIN frames skips the one-frame rule and returns null at
     * isQueuedAck. A DIRECT/ACK plan with one frame falls through to the sendMode line and is
     * rejected. Only DIRECT/NONE, QUEUED_POLLING/ACK and HANDSHAKE_THEN_COMMAND/ACK pass.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        val isQueuedAck = plan.sendMode == SendMode.QUEUED_POLLING && plan.responseMode == ResponseMode.ACK
        return when {
            !plan.isSupported -> "no frames"
            !isQueuedAck && plan.frames.size != 1 -> "EasyTouch vend requires exactly one vend frame"
            plan.frames.any { it.portRole != PortRole.MAIN } -> "non-main port requires custom routing"
            plan.frames.any { it.hex.isBlank() } -> "blank frame"
            plan.timeoutMs <= 0 -> "invalid timeoutMs=${plan.timeoutMs}"
            plan.sendMode == SendMode.DIRECT && plan.responseMode == ResponseMode.NONE -> null
            isQueuedAck -> null
            plan.sendMode != SendMode.HANDSHAKE_THEN_COMMAND -> "sendMode=${plan.sendMode} requires a custom runtime"
            plan.responseMode != ResponseMode.ACK -> "responseMode=${plan.responseMode} requires a custom runtime"
            else -> null
        }
    }

    /**
     * Only the MAIN role maps to the given port; every other role resolves to null.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        return execute({ role -> port.takeIf { role == PortRole.MAIN } }, plan)
    }

    /**
     * Direct sends and queued inventory return SENT at once; a started command returns whatever
     * RuntimeCommandGuard.start gives, and its final outcome is written later to sessionState
     * through finishCommand.
     */
    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan
    ): BoardCommandResult {
        val unsupportedReason = unsupportedReason(plan)
        if (unsupportedReason != null) {
            Logger.e(TAG, "Unsupported EasyTouch command plan: $unsupportedReason")
            return BoardCommandResult.UNSUPPORTED
        }

        // The port is resolved only after validation, so a missing or blank main port returns
        // UNSUPPORTED with no state changed.
        val port = portResolver(PortRole.MAIN)
        if (port.isNullOrBlank()) {
            Logger.e(TAG, "Unsupported EasyTouch command plan: missing main port")
            return BoardCommandResult.UNSUPPORTED
        }

        // Fire-and-forget: the frames are written in order without a listener and without taking
        // commandRunning.
        if (plan.sendMode == SendMode.DIRECT && plan.responseMode == ResponseMode.NONE) {
            for (frame in plan.frames) {
                sendHex(port, frame.hex)
            }
            return BoardCommandResult.SENT
        }

        // 只有库存轮询命令可以排在运行中的命令后面。
        val isQueuedPolling = plan.sendMode == SendMode.QUEUED_POLLING
        // A busy runtime means the inventory plan joins the pending queue instead of competing for
        // the slot.
        if (isQueuedPolling && commandRunning.get()) {
            enqueueInventory(portResolver, plan)
            Logger.i(TAG, "Queue EasyTouch inventory behind active command: frames=${plan.frames.size}")
            // The command may have finished after the check above, so the queue is resumed here.
            if (!commandRunning.get()) resumePendingInventory()
            return BoardCommandResult.SENT
        }

        if (plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND) {
            // 优先出货命令：暂停正在执行的库存命令，剩余帧放回待执行队列的队头。
            val cancellation = synchronized(priorityLock) { activeInventoryCancellation }
            // The callback runs on this thread and finishes the inventory command. That clears
            // commandRunning so the compareAndSet below can succeed, and resumePending=false keeps
            // the re-queued frames from starting ahead of this vend.
            if (cancellation != null) {
                Logger.i(TAG, "Pause EasyTouch inventory queue for priority vend")
                cancellation()
            }
        }

        // Another thread can still take the slot between the checks above and this line, so queued
        // polling gets the same enqueue-and-recheck handling here.
        if (!commandRunning.compareAndSet(false, true)) {
            // 库存轮询命令排队；其他命令返回 COMMAND_RUNNING。
            if (isQueuedPolling) {
                enqueueInventory(portResolver, plan)
                if (!commandRunning.get()) resumePendingInventory()
                return BoardCommandResult.SENT
            }
            Logger.e(TAG, "EasyTouch command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }

        // Stays 0 until beginCommand runs inside the start block.
        var commandId = 0L
        // commandFrames is a fixed snapshot. commandFrameIndex counts the frames already sent and
        // is also read by the pause callback from another thread.
        val commandFrames = plan.frames.map { it.hex }
        val commandFrameIndex = AtomicInteger(0)
        val finished = AtomicBoolean(false)
        // 0=空闲，1=已提交等待 ACK，2=已 ACK 等待出货结果。
        var commandPhase = 0
        // A new decoder per command, so partial bytes buffered for one command never reach the
        // next.
        val decoder = EasyTouchFrameDecoder()
        var receiver: EasySerial.OnDataReceivedListener? = null
        lateinit var timeout: Runnable

        fun finish(
            state: EasyTouchCommandState,
            message: String = "",
            resumePending: Boolean = true
        ) {
            // receiver/timeout/立即失败路径可能同时触发，这里保证清理和状态提交只执行一次。
            if (!finished.compareAndSet(false, true)) return
            // Clearing the pause hook keeps a later vend from cancelling a command that has
            // already ended.
            if (isQueuedPolling) {
                synchronized(priorityLock) {
                    if (activeInventoryCancellation != null) {
                        activeInventoryCancellation = null
                    }
                }
            }
            receiver?.let { EasySerial.removeOnDataReceived(it) }
            workerHandler.removeCallbacks(timeout)
            sessionState.setCommandActive(false)
            sessionState.finishCommand(commandId, state, message)
            // Cleared only after sessionState holds the final state, so a command that then wins
            // the slot starts from finished session data.
            commandRunning.set(false)
            // The timeout, receiver and start failure paths resume the queue; only the priority
            // pause skips it.
            if (resumePending) resumePendingInventory()
        }

        // Replaces any pending timeout, so each command has at most one running and every call
        // restarts the clock.
        fun scheduleTimeout(delayMs: Long) {
            workerHandler.removeCallbacks(timeout)
            workerHandler.postDelayed(timeout, delayMs)
        }

        // Runs on the worker thread, like the receiver's work. Queued polling always reports
        // "queued command poll/ACK"; a vend reports "vend result" in phase 2 and "vend ACK/result"
        // otherwise.
        timeout = Runnable {
            val message = when {
                isQueuedPolling -> "queued command poll/ACK"
                commandPhase == VEND_STATE_ACKED -> "vend result"
                else -> "vend ACK/result"
            }
            Logger.e(TAG, "EasyTouch command timeout waiting for $message")
            commandPhase = VEND_STATE_IDLE
            finish(EasyTouchCommandState.TIMEOUT, message)
        }

        receiver = object : EasySerial.OnDataReceivedListener {
            override fun onDataReceived(path: String?, data: ByteArray?, size: Int) {
                // Runs on the serial library's callback thread, so only filtering and hex encoding
                // happen here. All decoding and commandPhase changes are posted to the worker
                // thread, which keeps that state on one thread.
                if (path != port || data == null || size <= 0 || finished.get()) return
                val hex = try {
                    HexCodec.encode(data, 0, size)
                } catch (e: Exception) {
                    Logger.e(TAG, "EasyTouch encode response failed: ${e.message}", e)
                    return
                }
                workerHandler.post {
                    if (finished.get()) return@post

                    // append may return zero or several complete frames, handled in order. Each
                    // frame updates sessionState whether or not it concerns this command.
                    decoder.append(hex).forEach { frame ->
                        if (EasyTouchParser.isStartupFrame(frame)) {
                            sessionState.markStartupFrame(frame)
                        }
                        val controllerAck = EasyTouchParser.startupChallengeAck(frame)
                        if (controllerAck != null) {
                            sendHex(port, controllerAck)
                        }

                        // Whether info frames of this kind get an ACK depends on
                        // sessionState.shouldAck73.
                        EasyTouchParser.infoFrameAcks(
                            frame = frame,
                            shouldAck73 = sessionState.shouldAck73()
                        ).forEach { sendHex(port, it) }
                        val observedBoxes = EasyTouchParser.infoFrameBoxes(frame)
                        sessionState.observe(observedBoxes)
                        sessionState.observeChannelInfo(EasyTouchParser.channelInfoBoxes(frame))
                        sessionState.observeInventories(EasyTouchParser.channelInventories(frame))
                        sessionState.observeGoods(EasyTouchParser.channelGoods(frame))
                        sessionState.observeSystemConfig(EasyTouchParser.systemConfig(frame))

                        when {
                            EasyTouchParser.isVendResultFrame(frame) -> {
                                // A vend result is always acknowledged, even when the current
                                // command ignores it.
                                sendHex(port, EasyTouchCommandBuilder.ack("7C"))
                                // Only a vend in phase 2 succeeds here; a result seen during
                                // queued polling or before the vend ACK changes nothing.
                                if (isQueuedPolling || commandPhase != VEND_STATE_ACKED) {
                                    Logger.i(
                                        TAG,
                                        "EasyTouch ignore vend result for current command: state=$commandPhase, frame=$frame"
                                    )
                                    return@forEach
                                }
                                commandPhase = VEND_STATE_IDLE
                                finish(EasyTouchCommandState.SUCCESS)
                            }
                            EasyTouchParser.isAckFrame(frame) -> {
                                // ACKs count only while a frame is outstanding; stray ACKs in
                                // phase 0 or 2 are dropped.
                                if (commandPhase != VEND_STATE_SUBMITTED) return@forEach
                                if (!isQueuedPolling) {
                                    // 出货帧已 ACK，继续等待出货结果帧。
                                    EasyTouchRuntimeTrace.markVendAccepted()
                                    commandPhase = VEND_STATE_ACKED
                                    return@forEach
                                }
                                commandPhase = VEND_STATE_IDLE
                                // With 3 frames, the first ACK finds index 1, so confirmFrames(id,
                                // 1) runs and the next poll has 5 s to arrive; the third ACK finds
                                // index 3 and the command succeeds.
                                sessionState.confirmFrames(commandId, commandFrameIndex.get())
                                if (commandFrameIndex.get() < commandFrames.size) {
                                    scheduleTimeout(SEND_READY_TIMEOUT_MS)
                                } else {
                                    finish(EasyTouchCommandState.SUCCESS)
                                }
                            }
                            EasyTouchParser.isNakFrame(frame) -> {
                                // A NAK fails the command only after something was submitted; a
                                // NAK in phase 0 is ignored.
                                if (commandPhase == VEND_STATE_IDLE) return@forEach
                                commandPhase = VEND_STATE_IDLE
                                finish(EasyTouchCommandState.NAK, "controller NAK")
                            }
                            EasyTouchParser.isPollFrame(frame) -> {
                                if (!sessionState.hasStartupInfo()) {
                                    // 尚未收到启动信息时要求控制器重启。
                                    sendHex(port, EasyTouchCommandBuilder.restartController())
                                    return@forEach
                                }
                                if (!isQueuedPolling) {
                                    // 已 ACK 等待出货结果时只回 ACK，不再重复提交出货帧。
                                    if (commandPhase == VEND_STATE_ACKED) {
                                        sendHex(port, EasyTouchCommandBuilder.ack())
                                        return@forEach
                                    }
                                    // A vend uses only the first frame; unsupportedReason allows
                                    // exactly one for this mode.
                                    val frame = commandFrames.first()
                                    val observedBoxes = sessionState.observedBoxes()
                                    val channelInfoBoxes = sessionState.channelInfoBoxes()
                                    // readyVendFrame builds the frame from the boxes observed so
                                    // far; null means channel info is not yet known.
                                    val readyFrame = EasyTouchCommandBuilder.readyVendFrame(
                                        frame = frame,
                                        observedBoxes = observedBoxes,
                                        channelInfoBoxes = channelInfoBoxes
                                    )
                                    if (readyFrame == null) {
                                        Logger.i(
                                            TAG,
                                            "EasyTouch vend waits for channel info: observedBoxes=$observedBoxes, channelInfoBoxes=$channelInfoBoxes"
                                        )
                                        // 通道信息未就绪时只回 ACK 维持轮询。
                                        sendHex(port, EasyTouchCommandBuilder.ack())
                                        return@forEach
                                    }
                                    Logger.i(TAG, "EasyTouch send vend frame: ${describeVendFrame(readyFrame)}")
                                    EasyTouchRuntimeTrace.updateVendFrame("port=$port, ${describeVendFrame(readyFrame)}")
                                    sendHex(port, readyFrame)
                                } else {
                                    // Sending and advancing the index hold priorityLock, so a
                                    // pause from another thread sees a consistent index.
                                    synchronized(priorityLock) {
                                        // The pause callback may have finished the command between
                                        // posting and taking the lock.
                                        if (finished.get()) return@forEach
                                        // 等待上一帧 ACK 时重发上一帧。
                                        if (commandPhase == VEND_STATE_SUBMITTED) {
                                            // index - 1 is the frame most recently sent.
                                            commandFrames.getOrNull(commandFrameIndex.get() - 1)?.let {
                                                sendHex(port, it)
                                            }
                                            return@forEach
                                        }
                                        val nextFrame = commandFrames.getOrNull(commandFrameIndex.get())
                                        // With no frame left, the poll is answered and the command
                                        // ends as TIMEOUT with its own message.
                                        if (nextFrame == null) {
                                            sendHex(port, EasyTouchCommandBuilder.ack())
                                            finish(
                                                EasyTouchCommandState.TIMEOUT,
                                                "queued command ended without final ACK"
                                            )
                                            return@forEach
                                        }
                                        sendHex(port, nextFrame)
                                        // The index moves only after the send, under the lock, so
                                        // a pause reading it re-queues exactly the unsent frames.
                                        commandFrameIndex.incrementAndGet()
                                    }
                                }
                                // 已提交时重发帧不重新计时。
                                if (commandPhase != VEND_STATE_IDLE) return@forEach
                                // For example, the first poll in phase 0 sends the frame, sets
                                // phase 1 and replaces the 5 s ready timeout with plan.timeoutMs.
                                commandPhase = VEND_STATE_SUBMITTED
                                scheduleTimeout(plan.timeoutMs)
                            }
                        }
                    }
                }
            }
        }

        // cleanup undoes what the block sets up and records the command as CANCELLED with "command
        // start failed".
        return RuntimeCommandGuard.start(
            tag = TAG,
            commandRunning = commandRunning,
            cleanup = {
                EasySerial.removeOnDataReceived(receiver)
                workerHandler.removeCallbacks(timeout)
                sessionState.setCommandActive(false)
                sessionState.finishCommand(
                    commandId,
                    EasyTouchCommandState.CANCELLED,
                    "command start failed"
                )
                if (isQueuedPolling) {
                    synchronized(priorityLock) {
                        if (activeInventoryCancellation != null) {
                            activeInventoryCancellation = null
                        }
                    }
                }
            }
        ) {
            // beginCommand runs before the listener is registered, so frames that arrive at once
            // already belong to a command id.
            commandId = sessionState.beginCommand(commandFrames.size)
            sessionState.setCommandActive(true)
            EasySerial.onDataReceived(receiver)
            // The controller has 5 s to poll before the command times out with nothing sent.
            scheduleTimeout(SEND_READY_TIMEOUT_MS)
            if (isQueuedPolling) {
                synchronized(priorityLock) {
                    // The callback takes priorityLock again; JVM monitors are reentrant, so that
                    // works when it is called from inside a locked region.
                    activeInventoryCancellation = {
                        synchronized(priorityLock) {
                            if (!finished.get()) {
                                // 尚未发送的库存帧放回待执行队列的队头。
                                val remaining = plan.frames.drop(commandFrameIndex.get())
                                if (remaining.isNotEmpty()) {
                                    enqueueInventory(portResolver, plan.copy(frames = remaining), prepend = true)
                                }
                                finish(
                                    EasyTouchCommandState.CANCELLED,
                                    "paused for priority vend",
                                    resumePending = false
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A new plan creates the queue entry; later plans append, or with prepend go in front so
     * paused frames run before frames queued after them.
     */
    private fun enqueueInventory(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
        prepend: Boolean = false
    ) {
        synchronized(priorityLock) {
            val pending = pendingInventory
            if (pending == null) {
                pendingInventory = PendingInventoryCommand(
                    portResolver = portResolver,
                    template = plan,
                    frames = plan.frames.toMutableList()
                )
            } else if (prepend) {
                pending.frames.addAll(0, plan.frames)
            } else {
                pending.frames.addAll(plan.frames)
            }
        }
    }

    /**
     * The queue is taken and cleared in one locked step, so concurrent calls launch it at most
     * once.
     */
    private fun resumePendingInventory() {
        val pending = synchronized(priorityLock) {
            val command = pendingInventory
            pendingInventory = null
            command
        } ?: return
        // An empty batch is dropped rather than run as a frameless plan.
        if (pending.frames.isEmpty()) return
        // Posting defers execute until after the caller returns, including a finish running on the
        // worker thread. If another command has taken the slot by then, execute queues the batch
        // again.
        workerHandler.post {
            Logger.i(TAG, "Resume EasyTouch inventory queue: frames=${pending.frames.size}")
            val result = execute(
                pending.portResolver,
                pending.template.copy(frames = pending.frames.toList())
            )
            if (result != BoardCommandResult.SENT) {
                Logger.e(TAG, "Failed to resume EasyTouch inventory queue: result=$result")
            }
        }
    }

    private companion object {
        const val TAG = "EasyTouchCommandRuntime"
        /**
         * How long to wait for a controller poll before the first frame and between queued frames.
         */
        const val SEND_READY_TIMEOUT_MS = 5_000L
        const val VEND_STATE_IDLE = 0
        const val VEND_STATE_SUBMITTED = 1
        const val VEND_STATE_ACKED = 2

        /**
         * Used only for logging. A 46-hex-char frame with the fixed prefix is split by zero-based
         * byte position: box from byte 2, vendType from byte 3 and channel from byte 4 as decimal,
         * price from bytes 5–7 and payType from byte 8 as hex, and order from bytes 9–11. Any
         * other frame is returned normalized or marked invalid.
         */
        fun describeVendFrame(frame: String): String {
            val normalized = EasyTouchCommandBuilder.normalizeFrame(frame) ?: return "invalid=$frame"
            if (normalized.length != 46 || !normalized.startsWith("7603")) return normalized

            return "hex=$normalized" +
                ", box=${normalized.substring(4, 6).toInt(16)}" +
                ", vendType=${normalized.substring(6, 8).toInt(16)}" +
                ", channel=${normalized.substring(8, 10).toInt(16)}" +
                ", price=0x${normalized.substring(10, 16)}" +
                ", payType=0x${normalized.substring(16, 18)}" +
                ", order=${normalized.substring(18, 24)}"
        }
    }
}

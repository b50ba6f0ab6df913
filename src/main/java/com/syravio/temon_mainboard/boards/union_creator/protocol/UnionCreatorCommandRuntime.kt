/*
 * Runs UnionCreator board commands: vend plans get a tracked, acknowledged and timed session,
 * while any other supported plan is handed to the shared session queue frame by frame. A vend
 * moves through execute, start and sendVend, then waits on a serial listener that decodes incoming
 * frames. The worker handler's retry and timeout runnables and finish compete to end it, and only
 * the first caller of finish has any effect. activeVend allows one vend at a time under
 * lifecycleLock, and activeCompletion lets awaitCompletion read that vend's outcome even after it
 * has finished.
 */
package com.syravio.temon_mainboard.boards.union_creator.protocol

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

/**
 * UnionCreator 指令执行运行时。
 *
 * 出货（08 vend）指令走自带确认与重试的端到端流程，其余原始帧经
 * [UnionCreatorSessionState] 串行排队发送。
 *
 * 出货流程：
 *  1. 发 08 出货指令，500ms 无确认帧则重发，最多发送 4 次；
 *  2. 解码下位机状态帧，按货道状态码判定出货完成或失败；
 *  3. 60s 内未得出结果则判超时失败。
 */
class UnionCreatorCommandRuntime(private val sessionState: UnionCreatorSessionState) : BoardCommandExecutor {
    /**
     * Payload for the VendCallback event that finish emits; code is either a board state byte or
     * one of the companion's NO_ACK_CODE and VEND_TIMEOUT_CODE.
     */
    data class VendResult(
        val success: Boolean,
        val code: Int,
        val message: String
    )

    /**
     * Mutable state of one vend. The listener thread writes the volatile flags, and the retry
     * runnable reads them under lifecycleLock. Each vend gets its own decoder, so bytes split
     * across listener callbacks are buffered for this vend only.
     */
    data class ActiveVend(
        val port: String,
        val boardIndex: Int,
        val channel: Int,
        val frame: String,
        val completion: CompletableDeferred<BoardCommandResult>,
        val decoder: UnionCreatorFrameDecoder = UnionCreatorFrameDecoder(),
        @Volatile var sendCount: Int = 0,
        @Volatile var acked: Boolean = false,
        @Volatile var pickingObserved: Boolean = false,
        @Volatile var vendingObserved: Boolean = false,
        @Volatile var lastState: Int? = null,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var retry: Runnable? = null,
        var timeout: Runnable? = null
    )

    /**
     * The Lazy delegates are kept as fields so shutdown can check isInitialized and avoid starting
     * a thread only to quit it.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("union-creator-command-runtime").apply { start() }
    }
    private val workerHandlerDelegate = lazy {
        CoroutineHandler(workerThread.looper)
    }
    private val workerThread by workerThreadDelegate
    private val workerHandler by workerHandlerDelegate
    private val shutdown = AtomicBoolean(false)
    private val lifecycleLock = Any()
    /**
     * Set and cleared only under lifecycleLock. A non-null value blocks any new vend.
     */
    private var activeVend: ActiveVend? = null
    /**
     * Kept after finish clears activeVend, so a later awaitCompletion still returns that vend's
     * result. execute clears it for a direct plan only when no vend is running.
     */
    private var activeCompletion: CompletableDeferred<BoardCommandResult>? = null

    /**
     * Reads byte index 3 as an unsigned command code. Returns -1 when the hex does not decode or
     * the frame is shorter than 4 bytes.
     */
    private fun command(hex: String): Int =
        UnionCreatorParser.decodeHex(hex)?.getOrNull(3)?.toInt()?.and(0xFF) ?: -1

    private fun isVendPlan(plan: CommandPlan): Boolean =
        plan.sendMode == SendMode.QUEUED_POLLING && plan.responseMode == ResponseMode.STREAM_STATE

    /**
     * Stops at the first frame that has no port or that the session refuses. Frames queued before
     * that point stay queued.
     */
    private fun enqueue(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        for (frame in plan.frames) {
            val port = portResolver(frame.portRole)
            if (port.isNullOrBlank() || !sessionState.enqueue(port, frame.hex)) {
                return BoardCommandResult.START_FAILED
            }
        }
        return BoardCommandResult.SENT
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ if (it == PortRole.MAIN) port else null }, plan)

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan
    ): BoardCommandResult {
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        unsupportedReason(plan)?.let {
            BoardLog.e(TAG, "Unsupported UnionCreator command: $it")
            return BoardCommandResult.UNSUPPORTED
        }
        if (!isVendPlan(plan)) {
            synchronized(lifecycleLock) {
                if (activeVend == null) activeCompletion = null
            }
            // A plan made only of command 0x0B frames is reported as sent without touching the
            // port.
            if (plan.frames.all { command(it.hex) == 0x0b }) {
                // 全部为 0x0B 指令时无需实际发送，直接视为已发送。
                return BoardCommandResult.SENT
            }
            return enqueue(portResolver, plan)
        }

        // unsupportedReason has already ensured a vend plan holds exactly one frame with command
        // 0x08.
        val outgoing = plan.frames.first()
        val port = portResolver(outgoing.portRole)
        if (port.isNullOrBlank()) return BoardCommandResult.START_FAILED
        val bytes = UnionCreatorParser.decodeHex(outgoing.hex)
            ?: return BoardCommandResult.INVALID_ARGUMENT
        // Byte index 5 is taken as the channel number that status frames are matched against
        // later.
        val channel = bytes.getOrNull(5)?.toInt()?.and(0xFF)
            ?: return BoardCommandResult.INVALID_ARGUMENT
        val vend = ActiveVend(
            port = port,
            boardIndex = if (outgoing.portRole == PortRole.SECONDARY) 2 else 1,
            channel = channel,
            frame = outgoing.hex,
            completion = CompletableDeferred()
        )
        // A board already reporting a state in 0xD0..0xD6 rejects the vend. The vend is still
        // registered, so the caller gets SENT and learns of the failure from the completion and
        // the VendCallback posted to the worker.
        val blockedStatus = sessionState.currentStatus(vend.boardIndex)
            ?.takeIf { it.state in SELF_TEST_FAILURE_STATES }
        val started = synchronized(lifecycleLock) {
            // This return leaves execute itself, from inside the lock, when another vend is
            // active.
            if (activeVend != null || shutdown.get()) return BoardCommandResult.COMMAND_RUNNING
            activeVend = vend
            activeCompletion = vend.completion
            if (blockedStatus != null) {
                diagnostic(
                    vend,
                    "主板维护态，拒绝出货：%02X ${sessionState.stateText(blockedStatus.state)}".format(blockedStatus.state)
                )
                workerHandler.post {
                    finish(
                        vend,
                        BoardCommandResult.START_FAILED,
                        VendResult(false, blockedStatus.state, "主板维护态：${sessionState.stateText(blockedStatus.state)}")
                    )
                }
                true
            } else {
                start(vend)
            }
        }
        // finish runs outside the lock. This clears activeVend and detaches the listener that
        // start already registered.
        if (!started) {
            finish(vend, BoardCommandResult.START_FAILED, null)
            return BoardCommandResult.START_FAILED
        }
        return BoardCommandResult.SENT
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "no frames"
        // Only MAIN and SECONDARY ports are accepted.
        if (plan.frames.any { it.hex.isBlank() || it.portRole !in setOf(PortRole.MAIN, PortRole.SECONDARY) }) {
            return "invalid frame or port role"
        }
        if (isVendPlan(plan)) {
            return if (plan.frames.size != 1 || command(plan.frames.first().hex) != 0x08) {
                "invalid vend frame"
            } else null
        }
        // Direct plans must be fire-and-forget: no response handling, no retries and no delays
        // between frames.
        if (plan.sendMode !in setOf(SendMode.DIRECT, SendMode.DIRECT_SEQUENCE) ||
            plan.responseMode != ResponseMode.NONE ||
            plan.retryCount != 0 ||
            plan.frames.any { it.delayAfterMs != 0L }
        ) {
            return "unsupported direct plan"
        }
        return null
    }

    /**
     * Called with lifecycleLock held. It registers the listener before the first send so that an
     * early acknowledgement is not missed.
     */
    private fun start(vend: ActiveVend): Boolean {
        val retry = object : Runnable {
            override fun run() {
                synchronized(lifecycleLock) {
                    // Stops rescheduling once the vend is acknowledged, finished, replaced or shut
                    // down.
                    if (shutdown.get() || activeVend !== vend || vend.acked) return
                    // Trace: the first send happens in start (count 1). Retries send at about 500,
                    // 1000 and 1500 ms (counts 2 to 4). At about 2000 ms the count is 4, so the
                    // vend fails with NO_ACK_CODE.
                    if (vend.sendCount < MAX_VEND_SENDS) {
                        sendVend(vend)
                        vend.sendCount += 1
                        workerHandler.postDelayed(this, ACK_TIMEOUT_MS)
                    } else {
                        finish(
                            vend,
                            BoardCommandResult.START_FAILED,
                            VendResult(false, NO_ACK_CODE, "下位机未确认出货指令")
                        )
                    }
                }
            }
        }
        // Runs 60 s after the first send whether or not an acknowledgement came. It fails the vend
        // only if that vend is still active.
        val timeout = Runnable {
            if (isActive(vend)) {
                finish(
                    vend,
                    BoardCommandResult.START_FAILED,
                    VendResult(false, VEND_TIMEOUT_CODE, "出货结果超时")
                )
            }
        }
        val listener = BoardSerialFacade.OnDataReceivedListener { portName, data, size ->
            if (portName != vend.port || data == null || !isActive(vend)) return@OnDataReceivedListener
            // One read may hold several frames or none. The decoder returns the complete ones.
            vend.decoder.append(data, size).forEach { frame ->
                if (UnionCreatorParser.isVendAck(frame) && !vend.acked) {
                    vend.acked = true
                    workerHandler.removeCallbacks(retry)
                    diagnostic(vend, "出货08已收到下位机确认，货道${vend.channel}")
                }
                // Every status frame updates the session's board status, including frames for
                // other channels.
                UnionCreatorParser.status(frame)?.let { status ->
                    sessionState.updateStatus(vend.boardIndex, status)
                    when (status.state) {
                        in SELF_TEST_FAILURE_STATES -> {
                            diagnostic(vend, "主板全局故障：%02X ${sessionState.stateText(status.state)}".format(status.state))
                            finish(
                                vend,
                                BoardCommandResult.START_FAILED,
                                VendResult(false, status.state, "主板维护态：${sessionState.stateText(status.state)}")
                            )
                            return@forEach
                        }
                    }
                    if (status.channel != vend.channel) return@forEach
                    if (vend.lastState != status.state) {
                        vend.lastState = status.state
                        diagnostic(vend, "货道${vend.channel}状态：%02X".format(status.state))
                    }
                    // Success needs the order 0x02, then 0x04, then 0x05 on this channel. For
                    // example, 0x02 followed by 0x05 is ignored because vendingObserved is still
                    // false. States 0xE0..0xE8 fail at any time, while 0xF0..0xF3 fail only after
                    // 0x02 has been seen.
                    when (status.state) {
                        0x02 -> vend.pickingObserved = true
                        0x04 -> if (vend.pickingObserved) vend.vendingObserved = true
                        0x05 -> if (vend.vendingObserved) {
                            finish(
                                vend,
                                BoardCommandResult.SENT,
                                VendResult(true, status.state, "出货完成")
                            )
                        }
                        in 0xe0..0xe8 -> finish(
                            vend,
                            BoardCommandResult.START_FAILED,
                            VendResult(false, status.state, "出货失败：%02X".format(status.state))
                        )
                        in 0xf0..0xf3 -> if (vend.pickingObserved) finish(
                            vend,
                            BoardCommandResult.START_FAILED,
                            VendResult(false, status.state, "出货失败：%02X".format(status.state))
                        )
                    }
                }
            }
        }
        vend.listener = listener
        vend.retry = retry
        vend.timeout = timeout
        BoardSerialFacade.onDataReceived(listener)
        // On a failed first send, no runnable is posted. The caller's finish removes the listener.
        if (!sendVend(vend)) return false
        vend.sendCount = 1
        workerHandler.postDelayed(retry, ACK_TIMEOUT_MS)
        workerHandler.postDelayed(timeout, 60000L)
        return true
    }

    private fun sendVend(vend: ActiveVend): Boolean {
        // sessionState decides whether to send now and calls sendHex with the frame when it does.
        val sent = sessionState.sendImmediate(vend.port, vend.frame) { sendHex(vend.port, it) }
        diagnostic(vend, "出货08${if (sent) "已立即提交串口" else "提交串口失败"}，货道${vend.channel} [${vend.port}] ${vend.frame}")
        return sent
    }

    /**
     * The shutdown check comes first so it can return early without taking the lock.
     */
    private fun isActive(vend: ActiveVend): Boolean =
        !shutdown.get() && synchronized(lifecycleLock) { activeVend === vend }

    private fun finish(vend: ActiveVend, result: BoardCommandResult, callback: VendResult?) {
        // Clearing activeVend under the lock makes finish take effect once per vend. A racing
        // timeout, retry or listener call sees a different activeVend and returns.
        val current = synchronized(lifecycleLock) {
            if (activeVend !== vend) false else {
                sessionState.remove(vend.port, vend.frame)
                activeVend = null
                true
            }
        }
        if (!current) return
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        vend.retry?.let(workerHandler::removeCallbacks)
        vend.timeout?.let(workerHandler::removeCallbacks)
        vend.completion.complete(result)
        // Cancellation and a failed first send pass null, so no VendCallback is emitted for them.
        callback?.let {
            BoardRuntime.emit(
                BoardEvent.VendCallback(
                    "union_creator", vend.channel.toString(), it.success, it.code, it.message
                )
            )
        }
    }

    private fun diagnostic(vend: ActiveVend, message: String) {
        BoardRuntime.emit(BoardEvent.Diagnostic("union_creator", "板组${vend.boardIndex} $message"))
    }

    /**
     * With no completion recorded, it returns SENT immediately.
     */
    override suspend fun awaitCompletion(): BoardCommandResult =
        synchronized(lifecycleLock) { activeCompletion }?.await() ?: BoardCommandResult.SENT

    override fun cancelActive() {
        val vend = synchronized(lifecycleLock) { activeVend } ?: return
        finish(vend, BoardCommandResult.START_FAILED, null)
    }

    override fun shutdown() {
        // compareAndSet makes only the first shutdown call do the cleanup.
        if (!shutdown.compareAndSet(false, true)) return
        cancelActive()
        if (workerHandlerDelegate.isInitialized()) workerHandlerDelegate.value.removeCallbacksAndMessages(null)
        if (workerThreadDelegate.isInitialized()) workerThreadDelegate.value.quitCompat()
    }

    companion object {
        private const val TAG = "UnionCreatorRuntime"
        const val ACK_TIMEOUT_MS = 500L
        const val MAX_VEND_SENDS = 4
        const val NO_ACK_CODE = 0x0108
        const val VEND_TIMEOUT_CODE = 0x010A
        val SELF_TEST_FAILURE_STATES = 0xd0..0xd6
    }
}

/*
 * Runs a two-stage vend exchange with a serial board, and sends status queries straight through.
 * execute checks the plan and claims a single ActiveVend slot under a lock. It then registers a
 * serial listener, arms a first-stage timer and sends the frame. Decoded replies that match the
 * vend's seq and ram are acknowledged: the first reply moves the vend to the FINAL phase with a
 * fresh timer, and the final reply decides success or failure. Every exit goes through finish,
 * which frees the slot, unregisters the listener and timer, completes the deferred that
 * awaitCompletion waits on, and emits a VendCallback.
 */
package com.syravio.temon_mainboard.boards.hyghyg.protocol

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

/**
 * Each stage timer starts when its stage begins, so a vend can last up to the sum of both
 * timeouts: 20 000 + 15 000 = 35 000 ms with the defaults.
 */
internal class HyghygCommandRuntime(
    private val protocol: HyghygProtocol,
    private val firstStageTimeoutMs: Long = FIRST_STAGE_TIMEOUT_MS,
    private val finalStageTimeoutMs: Long = FINAL_STAGE_TIMEOUT_MS,
) : BoardCommandExecutor {
    init {
        require(firstStageTimeoutMs > 0 && finalStageTimeoutMs > 0) { "Failed requirement." }
    }

    /**
     * Holds the one vend in progress, or null when idle. It is read and written only inside
     * synchronized(lock).
     */
    private var active: ActiveVend? = null
    /**
     * finish never clears this, so after a vend ends, awaitCompletion returns that vend's result
     * at once until the next vend replaces it.
     */
    private var completion: CompletableDeferred<BoardCommandResult>? = null
    /**
     * The thread and handler are built lazily on the first scheduled timeout, so shutdown checks
     * isInitialized rather than creating them just to stop them.
     */
    private val threadDelegate = lazy {
        CoroutineHandlerThread("hyghyg-command-runtime").also { it.start() }
    }
    private val handlerDelegate = lazy { CoroutineHandler(threadDelegate.value.looper) }
    private val handler: CoroutineHandler
        get() = handlerDelegate.value
    private val shutdown = AtomicBoolean(false)
    private val lock = Any()

    /**
     * Only the MAIN role maps to the given port; any other role resolves to null.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        return execute({ role -> if (role == PortRole.MAIN) port else null }, plan)
    }

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        unsupportedReason(plan)?.let {
            BoardLog.w(TAG, it)
            return BoardCommandResult.UNSUPPORTED
        }
        // A query never touches vend state. While a vend is active it is not sent yet still
        // reports SENT; otherwise it is written directly, with no listener or timer.
        if (isQuery(plan)) {
            synchronized(lock) {
                if (active != null) return BoardCommandResult.SENT
            }
            val port = protocol.targetPort(portResolver, plan.frames.first().portRole)
                ?: return BoardCommandResult.START_FAILED
            return if (sendHex(port, plan.frames.first().hex)) BoardCommandResult.SENT else BoardCommandResult.START_FAILED
        }
        // The vend frame must carry exactly four data bytes; bytes 2 and 3 become seq and ram,
        // which every reply must echo.
        val frame = HyghygFrameCodec.decode(protocol.innerFrame(plan.frames.first().hex))
            ?: return BoardCommandResult.INVALID_ARGUMENT
        if (frame.data.size != 4) {
            return BoardCommandResult.INVALID_ARGUMENT
        }
        val role = plan.frames.first().portRole
        val port = protocol.targetPort(portResolver, role) ?: return BoardCommandResult.START_FAILED
        val frameHex = plan.frames.first().hex
        // Missing vend metadata is treated as a malformed request.
        val meta = protocol.takeVendMetadata(frameHex) ?: return BoardCommandResult.INVALID_ARGUMENT
        val vend = ActiveVend(
            port = port,
            portRole = role,
            channel = meta.channel,
            seq = frame.data[2].toInt() and 0xff,
            ram = frame.data[3].toInt() and 0xff,
            frame = frameHex,
            completion = CompletableDeferred(),
            lightType = meta.lightType,
        )
        // The check and the claim happen in one locked block, so of two concurrent calls only one
        // starts and the other gets COMMAND_RUNNING. The ActiveVend built above is then simply
        // dropped.
        synchronized(lock) {
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
            completion = vend.completion
        }
        // Going through finish releases the slot, removes the listener and timer, completes the
        // deferred and emits the failure callback, so the next execute is not blocked.
        if (!start(vend)) {
            finish(vend, BoardCommandResult.START_FAILED, failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "出货指令发送失败"))
            return BoardCommandResult.START_FAILED
        }
        return BoardCommandResult.SENT
    }

    override suspend fun awaitCompletion(): BoardCommandResult {
        // The deferred is read under the lock but awaited outside it, so a suspended caller does
        // not hold the lock. SENT is returned when no vend was ever started.
        return synchronized(lock) { completion }?.await() ?: BoardCommandResult.SENT
    }

    override fun cancelActive() {
        val current = synchronized(lock) { active } ?: return
        // Cancelling completes the waiter with START_FAILED but emits no VendCallback.
        finish(current, BoardCommandResult.START_FAILED, null)
    }

    override fun shutdown() {
        // compareAndSet makes shutdown run only once; later execute calls return START_FAILED.
        if (!shutdown.compareAndSet(false, true)) return
        cancelActive()
        if (handlerDelegate.isInitialized()) handler.removeCallbacksAndMessages(null)
        if (threadDelegate.isInitialized()) threadDelegate.value.quitCompat()
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported || plan.frames.size != 1 || plan.frames.first().hex.isBlank()) {
            return "invalid frame plan"
        }
        if (isQuery(plan)) return null
        // A vend is supported only with this send and response mode pair and a decodable frame
        // with direction 0xAA, command 0x01 and four data bytes.
        if (plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND && plan.responseMode == ResponseMode.STREAM_STATE) {
            val frame = HyghygFrameCodec.decode(protocol.innerFrame(plan.frames.first().hex))
            if (frame != null && frame.direction == 0xAA && frame.command == 0x01 && frame.data.size == 4) {
                return null
            }
        }
        return "unsupported send or response mode"
    }

    private fun start(vend: ActiveVend): Boolean {
        // The listener and the first-stage timer are set up before the send, so a quick reply or
        // an immediate stall is still caught. The per-vend decoder buffers partial bytes across
        // chunks, and replies from other ports or for a finished vend are dropped.
        vend.listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(portName: String?, data: ByteArray?, size: Int) {
                if (portName != vend.port || data == null || !isActive(vend)) return
                vend.decoder.append(data, size)
                    .filter { protocol.isResponseFor(vend.portRole, it) }
                    .forEach { handle(vend, it) }
            }
        }.also(BoardSerialFacade::onDataReceived)
        scheduleTimeout(vend, Phase.FIRST, firstStageTimeoutMs) {
            failure(vend, NO_ACK_CODE, VendErrorCode.NO_ACK, "首阶段应答超时")
        }
        return sendHex(vend.port, vend.frame)
    }

    private fun handle(vend: ActiveVend, frame: HyghygFrame) {
        // finish is called while this lock is held; JVM monitors are reentrant, so its own
        // synchronized block does not deadlock. Frames that fail the current phase's match are
        // ignored.
        synchronized(lock) {
            if (active !== vend) return
            when (vend.phase) {
                Phase.FIRST -> if (HyghygParser.isFirstResponse(frame, vend.seq, vend.ram)) {
                    // First two data bytes form a big-endian rejection code; zero means accepted.
                    val result = frame.data[0].u8() shl 8 or frame.data[1].u8()
                    if (result != 0) {
                        finish(vend, BoardCommandResult.START_FAILED, failure(vend, result, VendErrorCode.BOARD_REPORTED_FAILURE, "主板拒绝出货"))
                        return
                    }
                    // The ACK is sent before the phase changes. If the ACK cannot be sent, the
                    // vend ends instead of waiting for a final result.
                    if (!sendHex(vend.port, protocol.route(vend.portRole, HyghygCommandBuilder.firstAck(vend.seq)))) {
                        finish(vend, BoardCommandResult.START_FAILED, failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "首阶段 ACK 发送失败"))
                        return
                    }
                    vend.phase = Phase.FINAL
                    // Rescheduling removes the FIRST timer, and that timer's runnable also checks
                    // the phase, so a late FIRST timeout cannot fire.
                    scheduleTimeout(vend, Phase.FINAL, finalStageTimeoutMs) {
                        failure(vend, VEND_TIMEOUT_CODE, VendErrorCode.RESULT_TIMEOUT, "最终出货结果超时")
                    }
                }
                Phase.FINAL -> if (HyghygParser.isFinalResponse(frame, vend.seq, vend.ram)) {
                    val code = frame.data[0].u8()
                    // A failed final ACK only emits a diagnostic; the board's result still decides
                    // the outcome.
                    if (!sendHex(vend.port, protocol.route(vend.portRole, HyghygCommandBuilder.finalAck(vend.seq)))) {
                        BoardRuntime.emit(BoardEvent.Diagnostic("hyghyg", "货道${vend.channel} 最终 ACK 发送失败"))
                    }
                    if (isSuccess(code, vend.lightType)) finish(vend, BoardCommandResult.SENT, success(vend, code))
                    else finish(vend, BoardCommandResult.START_FAILED, failure(vend, code, errorFor(code, vend.lightType), "主板返回出货结果 $code"))
                }
            }
        }
    }

    private fun finish(vend: ActiveVend, result: BoardCommandResult, callback: BoardEvent.VendCallback?) {
        // Only the caller that still owns the slot continues, so a timeout racing a reply, or a
        // cancel racing either, completes and emits only once.
        val owned = synchronized(lock) {
            if (active !== vend) false
            else {
                active = null
                true
            }
        }
        if (!owned) return
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        vend.timeout?.let(handler::removeCallbacks)
        vend.completion.complete(result)
        callback?.let(BoardRuntime::emit)
    }

    private fun isActive(vend: ActiveVend): Boolean {
        // Checked before decoding so bytes arriving after shutdown or after finish are ignored.
        return !shutdown.get() && synchronized(lock) { active === vend }
    }

    // A direct, response-less frame with command 0x07 is a status query.
    private fun isQuery(plan: CommandPlan): Boolean {
        if (plan.sendMode != com.syravio.temon_mainboard.core.SendMode.DIRECT ||
            plan.responseMode != com.syravio.temon_mainboard.core.ResponseMode.NONE
        ) {
            return false
        }
        val hex = plan.frames.firstOrNull()?.hex ?: return false
        return protocol.innerFrame(hex)?.let { HyghygFrameCodec.decode(it) }?.command == 0x07
    }

    private fun scheduleTimeout(
        vend: ActiveVend,
        phase: Phase,
        timeoutMs: Long,
        event: () -> BoardEvent.VendCallback,
    ) {
        vend.timeout?.let(handler::removeCallbacks)
        val runnable = Runnable {
            // The check runs under the lock when the timer fires, so a vend that already finished
            // or moved on is left alone.
            val fire = synchronized(lock) { active === vend && vend.phase == phase }
            if (fire) finish(vend, BoardCommandResult.START_FAILED, event())
        }
        vend.timeout = runnable
        handler.postDelayed(runnable, timeoutMs)
    }

    private fun success(vend: ActiveVend, code: Int) = BoardEvent.VendCallback(
        "hyghyg",
        vend.channel.toString(),
        true,
        code,
        "出货成功",
    )

    private fun failure(vend: ActiveVend, code: Int, error: VendErrorCode, message: String) =
        BoardEvent.VendCallback(
            "hyghyg",
            vend.channel.toString(),
            false,
            code,
            message,
            VendFailure(error, code, "hyghyg", message),
        )

    // Without a drop sensor, any result whose high nibble is 2 or 3 is a failure.
    private fun isSuccess(code: Int, lightType: Int): Boolean {
        // Example: 0x23 with lightType 0 has high nibble 2, so it fails; with a nonzero lightType,
        // 0x12 is in SUCCESS_FAULTS and succeeds, while 0x03 is not.
        return if (lightType == 0) code.ushr(4) !in setOf(0x02, 0x03) else code in SUCCESS_FAULTS
    }

    private fun errorFor(code: Int, lightType: Int): VendErrorCode = when {
        // Example: code 0x03 with lightType 1 maps to DROP_NOT_DETECTED; with lightType 0, 0x03
        // succeeds in isSuccess and never reaches here.
        lightType > 0 && code == 0x03 -> VendErrorCode.DROP_NOT_DETECTED
        code == 0x23 || code == 0x33 -> VendErrorCode.BOARD_REPORTED_FAILURE
        else -> VendErrorCode.BOARD_UNKNOWN_ERROR
    }

    private fun Byte.u8(): Int = toInt() and 0xff

    enum class Phase { FIRST, FINAL }

    data class ActiveVend(
        val port: String,
        val portRole: PortRole,
        val channel: Int,
        val seq: Int,
        val ram: Int,
        val frame: String,
        val completion: CompletableDeferred<BoardCommandResult>,
        val lightType: Int,
        val decoder: HyghygFrameDecoder = HyghygFrameDecoder(),
        var phase: Phase = Phase.FIRST,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var timeout: Runnable? = null,
    )

    companion object {
        /**
         * These local codes start at 0x100, above any single-byte final result code, so they
         * cannot be mistaken for a board result.
         */
        const val NO_ACK_CODE = 0x100
        const val VEND_TIMEOUT_CODE = 0x101
        const val SEND_FAILED_CODE = 0x102
        const val FIRST_STAGE_TIMEOUT_MS = 20_000L
        const val FINAL_STAGE_TIMEOUT_MS = 15_000L
        const val VEND_TIMEOUT_MS = 35_000L
        private const val TAG = "HyghygCommandRuntime"
        /**
         * These codes count as success only when lightType is nonzero; with lightType 0 the
         * high-nibble rule is used instead.
         */
        private val SUCCESS_FAULTS = setOf(0x02, 0x04, 0x12, 0x42, 0x52, 0x62, 0x72, 0x82, 0xA2, 0xB2, 0xC2, 0xD2, 0xE2, 0xF2)
    }
}

/*
 * Runs a two-stage vend. A single command-49 frame goes to the secondary port. When a command-51
 * reply with the same pid arrives, a TXZZ vend frame goes to the main port one second later. The
 * main board's result, matched by channel and a timestamp order code, decides whether command 50
 * or 55 is sent back to the secondary port, and a success then waits for command 56. One Vend at a
 * time is held in `active` under `lock`, and a serial listener feeds both decoders. Each ending
 * path goes through finish, while a 60-second timeout or cancelActive ends a stalled vend.
 */
package com.syravio.temon_mainboard.boards.huie_y.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.boards.huie.protocol.HuiEFrame
import com.syravio.temon_mainboard.boards.huie.protocol.HuiEFrameDecoder
import com.syravio.temon_mainboard.boards.huie.protocol.HuiEParser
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 实现 Y31 取货到主板 TXZZ 的两阶段链路。
 */
internal class HuiEYCommandRuntime(
    private val protocol: HuiEYProtocol = HuiEYProtocol(),
) : BoardCommandExecutor {
    /**
     * Holds the state of one vend. Each vend gets its own decoders, so partial frames from an
     * earlier vend are not carried over. phase, success and txzzCode are written by the serial
     * listener and by the handler thread.
     */
    data class Vend(
        val mainPort: String,
        val yPort: String,
        val channel: Int,
        val pid: Int,
        val request: String,
        val txzz: String,
        val order: String,
        val done: CompletableDeferred<BoardCommandResult>,
        val yDecoder: HuiEYFrameDecoder = HuiEYFrameDecoder(),
        val mainDecoder: HuiEFrameDecoder = HuiEFrameDecoder(),
        var phase: Phase = Phase.WAIT_REQUEST,
        var success: Boolean = false,
        var txzzCode: Int? = null,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var timeout: Runnable? = null,
    )

    /**
     * Phases advance WAIT_REQUEST, then WAIT_TXZZ_DELAY after command 51, then WAIT_TXZZ when the
     * delayed send fires, then WAIT_FINISH after the main board reports success.
     */
    enum class Phase { WAIT_REQUEST, WAIT_TXZZ_DELAY, WAIT_TXZZ, WAIT_FINISH }

    /**
     * The thread is created and started on the first handler() call; shutdown quits it only if it
     * was created.
     */
    private val threadDelegate = lazy { CoroutineHandlerThread("huie-y-runtime").also { it.start() } }
    private val stopped = AtomicBoolean(false)
    private val lock = Any()
    private var active: Vend? = null
    /**
     * Kept after finish clears active, so awaitCompletion called later still returns the last
     * vend's result.
     */
    private var completion: CompletableDeferred<BoardCommandResult>? = null

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role -> port.takeIf { role == PortRole.MAIN } }, plan)

    /**
     * All validation and frame building happen before the lock is taken, so a rejected plan never
     * touches the running vend.
     */
    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        if (unsupportedReason(plan) != null) return BoardCommandResult.UNSUPPORTED
        val mainPort = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() } ?: return BoardCommandResult.START_FAILED
        val yPort = portResolver(PortRole.SECONDARY)?.takeIf { it.isNotBlank() } ?: return BoardCommandResult.START_FAILED
        val y = HuiEYFrameCodec.decode(plan.frames.first().hex) ?: return BoardCommandResult.INVALID_ARGUMENT
        val channel = HuiEYParser.channel(y) ?: return BoardCommandResult.INVALID_ARGUMENT
        // A 14-digit timestamp order code; handleMain accepts a main-board result only if it
        // echoes this exact code.
        val order = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val txzz = protocol.mainVendFrame(channel = channel, request = y.hex, orderCode = order) ?: return BoardCommandResult.INVALID_ARGUMENT
        val vend = Vend(mainPort, yPort, channel, y.pid, y.hex, txzz, order, CompletableDeferred())
        synchronized(lock) {
            // A second call while a vend runs returns COMMAND_RUNNING with no listener or timeout
            // registered.
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
            completion = vend.done
        }
        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(p: String?, data: ByteArray?, n: Int) {
                if (data == null || !isActive(vend)) return
                // Copies only the first n bytes, with n clamped to 0..size, and encodes them as
                // two uppercase hex digits each; bytes 0x0A, 0xFF become "0AFF".
                val hex = data.copyOf(n.coerceIn(0, data.size)).joinToString("") { "%02X".format(it.toInt() and 0xff) }
                // The listener receives data from every port, and frames are routed by port name.
                if (p == vend.yPort) vend.yDecoder.append(hex).forEach { handleY(vend, it.command, it.pid, it.data) }
                if (p == vend.mainPort) vend.mainDecoder.append(hex).forEach { handleMain(vend, it) }
            }
        }
        vend.listener = listener
        BoardSerialFacade.onDataReceived(listener)
        // After 60 s a vend that is still active ends with RESULT_TIMEOUT.
        vend.timeout = Runnable { if (isActive(vend)) finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.RESULT_TIMEOUT, null) }
        handler().postDelayed(vend.timeout!!, 60_000L)
        if (!sendHex(vend.yPort, vend.request)) {
            // finish removes the listener and the timeout before START_FAILED is returned.
            return BoardCommandResult.START_FAILED.also { finish(vend, it, false, VendErrorCode.SEND_FAILED, null) }
        }
        return BoardCommandResult.SENT
    }

    /**
     * If no vend was ever started, this returns SENT without waiting.
     */
    override suspend fun awaitCompletion(): BoardCommandResult =
        synchronized(lock) { completion }?.await() ?: BoardCommandResult.SENT

    override fun cancelActive() {
        synchronized(lock) { active }?.let { finish(it, BoardCommandResult.START_FAILED, false, VendErrorCode.COMMAND_START_FAILED, null) }
    }

    /**
     * Sends a pickup frame with a fresh pid to the secondary port, whether or not a vend is
     * active.
     */
    override fun initialize(portResolver: (PortRole) -> String?): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        val port = portResolver(PortRole.SECONDARY)?.takeIf { it.isNotBlank() } ?: return BoardCommandResult.START_FAILED
        val hex = HuiEYCommandBuilder.pickup(protocol.nextPid()) ?: return BoardCommandResult.START_FAILED
        return if (sendHex(port, hex)) BoardCommandResult.SENT else BoardCommandResult.START_FAILED
    }

    override fun shutdown() {
        // compareAndSet lets only the first shutdown call proceed, and later execute or initialize
        // calls return START_FAILED.
        if (!stopped.compareAndSet(false, true)) return
        cancelActive()
        if (threadDelegate.isInitialized()) threadDelegate.value.quitCompat()
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        // Accepts only a one-frame, supported plan aimed at SECONDARY in queued-polling,
        // stream-state mode.
        if (!plan.isSupported || plan.frames.size != 1) return "invalid frame plan"
        val f = plan.frames.first()
        if (f.portRole != PortRole.SECONDARY || f.hex.isBlank()) return "Y31 must target SECONDARY"
        if (plan.sendMode != SendMode.QUEUED_POLLING || plan.responseMode != ResponseMode.STREAM_STATE) return "invalid runtime mode"
        // 只接受命令码为 49 的 Y31 帧
        return if (HuiEYFrameCodec.decode(f.hex)?.command == 49) null else "not Y31"
    }

    /**
     * Command 51 counts only in WAIT_REQUEST with a matching pid, and 56 only in WAIT_FINISH.
     * Command 55 ends the vend in any phase as a lift failure, with the first data value as the
     * code. Other commands are ignored.
     */
    private fun handleY(vend: Vend, command: Int, pid: Int, data: IntArray) {
        when (command) {
            51 -> if (vend.phase == Phase.WAIT_REQUEST) {
                if (pid != vend.pid) return finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.BOARD_REPORTED_FAILURE, null)
                // 收到 Y31 请求后延迟 1s 再向主板发 TXZZ。
                vend.phase = Phase.WAIT_TXZZ_DELAY
                handler().postDelayed({
                    // The vend may have timed out or been cancelled during the delay, so the phase
                    // is checked again before sending.
                    if (!isActive(vend) || vend.phase != Phase.WAIT_TXZZ_DELAY) return@postDelayed
                    // The phase is set before the send: the serial thread may read the board's
                    // result while the send still returns.
                    vend.phase = Phase.WAIT_TXZZ
                    if (!sendHex(vend.mainPort, vend.txzz)) finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.SEND_FAILED, null)
                }, TXZZ_START_DELAY_MS)
            }
            56 -> if (vend.phase == Phase.WAIT_FINISH) finish(vend, if (vend.success) BoardCommandResult.SENT else BoardCommandResult.START_FAILED, vend.success, if (vend.success) null else VendErrorCode.BOARD_REPORTED_FAILURE, vend.txzzCode)
            55 -> finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.LIFT_FAILURE, data.firstOrNull())
        }
    }

    private fun handleMain(vend: Vend, frame: HuiEFrame) {
        // Main-board frames that arrive outside WAIT_TXZZ are dropped.
        if (vend.phase != Phase.WAIT_TXZZ) return
        val result = HuiEParser.parseVendResult(frame) ?: return
        // Results for another channel or order code are ignored, so stale or unrelated reports
        // cannot end this vend.
        if (result.status.channelNo != vend.channel || result.orderCode != vend.order) return
        vend.txzzCode = result.status.protocolCode
        // With protocolCode 0xA0, command 50 is sent and the vend waits for 56. With any other
        // code, say 0x01, command 55 is sent and the vend finishes failed with code 0x01.
        vend.success = result.status.protocolCode == SUCCESS_CODE
        // 主板结果到来后向 Y31 回送成功或失败指令。
        val cmd = if (vend.success) 50 else 55
        val hex = HuiEYCommandBuilder.simple(protocol.nextPid(), cmd)
        if (hex == null || !sendHex(vend.yPort, hex)) {
            finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.SEND_FAILED, vend.txzzCode)
        } else if (vend.success) {
            vend.phase = Phase.WAIT_FINISH
        } else {
            finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.BOARD_REPORTED_FAILURE, vend.txzzCode)
        }
    }

    private fun finish(vend: Vend, result: BoardCommandResult, success: Boolean, error: VendErrorCode?, protocolCode: Int?) {
        // The identity check means only the first finish call for a vend proceeds, so racing
        // timeout, cancel and serial paths complete it once.
        synchronized(lock) { if (active !== vend) return; active = null }
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        vend.timeout?.let { handler().removeCallbacks(it) }
        vend.done.complete(result)
        // The callback code is protocolCode if known. Otherwise it is 0xA0 on success, or else the
        // error's wire code, falling back to INTERNAL_ERROR. The failure object and message come
        // from the error when there is one.
        BoardRuntime.emit(BoardEvent.VendCallback("huie_y", vend.channel.toString(), success, protocolCode ?: if (success) SUCCESS_CODE else (error?.wireCode ?: VendErrorCode.INTERNAL_ERROR.wireCode), error?.defaultMessage ?: "出货完成", error?.let { VendFailure(it, protocolCode, "huie_y") }))
    }

    /**
     * True only while not stopped and this vend is still the active one.
     */
    private fun isActive(vend: Vend) = !stopped.get() && synchronized(lock) { active === vend }
    private fun handler() = CoroutineHandler(threadDelegate.value.looper)

    /**
     * SUCCESS_CODE is the main-board status treated as a successful vend, and the delay spaces the
     * TXZZ send after command 51.
     */
    companion object { const val SUCCESS_CODE = 0xA0; const val TXZZ_START_DELAY_MS = 1_000L }
}

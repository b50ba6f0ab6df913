/*
 * Runs one vend command at a time over a serial port. execute checks the single-frame plan, claims
 * the active slot under a lock, registers a data listener and a 60-second timeout on a lazily
 * started handler thread, then sends the hex frame. Incoming bytes become hex, pass through the
 * per-vend decoder, and status frames end the vend. finish is the shared exit for status, timeout,
 * send failure or cancel: it clears the slot, unhooks the listener and timeout, completes the
 * deferred that awaitCompletion waits on, and emits a vend callback event. After shutdown, later
 * executes fail.
 */
package com.syravio.temon_mainboard.boards.huie_xy.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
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

class HuiEXYCommandRuntime : BoardCommandExecutor {

    /**
     * Holds one in-flight command. Each vend gets its own decoder, so bytes buffered for an
     * earlier command never mix in. Listener and timeout are stored so finish can remove them.
     */
    data class Vend(
        val port: String,
        val frame: String,
        val done: CompletableDeferred<BoardCommandResult>,
        val decoder: HuiEXYFrameDecoder = HuiEXYFrameDecoder(),
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var timeout: Runnable? = null
    ) {
        /**
         * The channel is byte 8 of the decoded sent frame; if decoding fails or the frame is
         * shorter than nine bytes, 0 is reported.
         */
        val frameChannel: Int
            get() = HuiEXYFrameCodec.decode(frame)?.bytes?.getOrNull(8) ?: 0
    }

    /**
     * The thread is created only on first handler use, which is why shutdown quits it only when it
     * was initialized.
     */
    private val threadDelegate = lazy { CoroutineHandlerThread("huie-xy-runtime").apply { start() } }
    private val stopped = AtomicBoolean(false)
    private val lock = Any()
    private var active: Vend? = null
    /**
     * completion is kept after finish clears active, so awaitCompletion still returns the finished
     * result.
     */
    private var completion: CompletableDeferred<BoardCommandResult>? = null

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role -> port.takeIf { role == PortRole.MAIN } }, plan)

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        if (unsupportedReason(plan) != null) return BoardCommandResult.UNSUPPORTED
        val port = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() } ?: return BoardCommandResult.START_FAILED
        val frame = plan.frames.first().hex
        val vend = Vend(port = port, frame = frame, done = CompletableDeferred())

        // Claiming the slot atomically makes a second execute return COMMAND_RUNNING while one
        // command is in flight.
        synchronized(lock) {
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
            completion = vend.done
        }

        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(eventPort: String?, data: ByteArray?, size: Int) {
                if (eventPort != vend.port || data == null || !isActive(vend)) return
                // size is clamped to the buffer length: size 20 on a 16-byte array copies 16
                // bytes, and a negative size copies none.
                val bytes = data.copyOf(size.coerceIn(0, data.size))
                val hex = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
                vend.decoder.append(hex).forEach { handle(vend, it) }
            }
        }
        vend.listener = listener
        BoardSerialFacade.onDataReceived(listener)
        vend.timeout = Runnable { onTimeout(vend) }
        // The timeout is armed before sending, so a vend whose reply never arrives still ends.
        handler.postDelayed(vend.timeout!!, 60_000)
        if (!sendHex(vend.port, vend.frame)) {
            finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.SEND_FAILED)
            return BoardCommandResult.START_FAILED
        }
        return BoardCommandResult.SENT
    }

    override suspend fun awaitCompletion(): BoardCommandResult {
        // If no command was ever started, SENT is returned at once instead of waiting.
        return (synchronized(lock) { completion } ?: return BoardCommandResult.SENT).await()
    }

    override fun cancelActive() {
        synchronized(lock) { active }?.let { finish(it, BoardCommandResult.START_FAILED, false, VendErrorCode.COMMAND_START_FAILED) }
    }

    override fun shutdown() {
        if (!stopped.compareAndSet(false, true)) return
        cancelActive()
        if (threadDelegate.isInitialized()) threadDelegate.value.quitCompat()
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported || plan.frames.size != 1) return "invalid frame plan"
        val frame = plan.frames.first()
        if (frame.portRole != PortRole.MAIN || plan.sendMode != SendMode.QUEUED_POLLING || plan.responseMode != ResponseMode.STREAM_STATE) {
            return "invalid runtime mode"
        }
        return if (HuiEXYFrameCodec.decode(frame.hex) == null) "invalid XY frame" else null
    }

    private fun handle(vend: Vend, frame: HuiEXYFrame) {
        // Statuses other than 0x02 and 0x03 are ignored, and the vend stays active until a final
        // status or the timeout.
        when (frame.status) {
            0x02 -> finish(vend, BoardCommandResult.SENT, true, code = frame.status)
            0x03 -> finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.BOARD_REPORTED_FAILURE, frame.error)
        }
    }

    private fun onTimeout(vend: Vend) {
        if (isActive(vend)) finish(vend, BoardCommandResult.START_FAILED, false, VendErrorCode.RESULT_TIMEOUT)
    }

    /**
     * The identity check makes a late listener call or timeout from an already finished vend do
     * nothing.
     */
    private fun isActive(vend: Vend): Boolean = !stopped.get() && synchronized(lock) { active === vend }

    private fun finish(
        vend: Vend,
        result: BoardCommandResult,
        success: Boolean,
        error: VendErrorCode? = null,
        code: Int? = null
    ) {
        synchronized(lock) {
            // Only the first caller for a vend gets past this check, so the deferred completes
            // once and the event is emitted once.
            if (active !== vend) return
            active = null
        }
        vend.listener?.let { BoardSerialFacade.removeOnDataReceived(it) }
        vend.timeout?.let { handler.removeCallbacks(it) }
        vend.done.complete(result)
        // The reported code is the board status if given, else the error's wire code, else 0.
        BoardRuntime.emit(
            BoardEvent.VendCallback(
                "huie_xy",
                vend.frameChannel.toString(),
                success,
                code ?: error?.wireCode ?: 0,
                error?.defaultMessage ?: "出货完成",
                error?.let { VendFailure(it, code, "huie_xy") }
            )
        )
    }

    private val handler: CoroutineHandler
        get() = CoroutineHandler(threadDelegate.value.looper)
}

package com.syravio.temon_mainboard.boards.tcn_green_spring.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.boards.tcn_green_spring.TcnGreenSpringErrorMapper
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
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
 * Runtime of the TCN green-spring boards (written from TcnGreenSpringDefinition and the plans of
 * TcnGreenSpringProtocol). A vend plan (HANDSHAKE_THEN_COMMAND) sends the slot query, waits for the
 * board's reply on that port, then sends the open frame; the next reply is the vend result, which
 * is reported as a BoardEvent.VendCallback (error byte 0 = success). Other plans are sent frame by
 * frame to their port; temperature queries are announced to the protocol so it accepts the replies.
 */
class TcnGreenSpringCommandRuntime(private val protocol: TcnGreenSpringProtocol) : BoardCommandExecutor {

    private class Vend(
        val port: String,
        val channel: String,
        val open: String,
        val done: CompletableDeferred<BoardCommandResult> = CompletableDeferred(),
        val decoder: TcnGreenSpringFrameDecoder = TcnGreenSpringFrameDecoder(),
    ) {
        var opened = false
        var listener: BoardSerialFacade.OnDataReceivedListener? = null
        var timeout: Runnable? = null
    }

    private val threadDelegate = lazy { CoroutineHandlerThread("tcn-green-spring-runtime").apply { start() } }
    private val handler by lazy { CoroutineHandler(threadDelegate.value.looper) }
    private val stopped = AtomicBoolean(false)
    private val lock = Any()
    private var active: Vend? = null
    private var completion: CompletableDeferred<BoardCommandResult>? = null

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role -> port.takeIf { role == PortRole.MAIN } }, plan)

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        if (unsupportedReason(plan) != null) return BoardCommandResult.UNSUPPORTED
        if (plan.frames.any { portResolver(it.portRole).isNullOrBlank() }) return BoardCommandResult.START_FAILED
        if (plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND) return startVend(portResolver, plan)
        for (frame in plan.frames) {
            if (!sendHex(portResolver(frame.portRole), frame.hex)) return BoardCommandResult.START_FAILED
            if (frame.hex == TcnGreenSpringCommandBuilder.readTemp()) protocol.onTemperatureQuerySent(frame.portRole)
            if (frame.delayAfterMs > 0) Thread.sleep(frame.delayAfterMs)
        }
        return BoardCommandResult.SENT
    }

    private fun startVend(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        val (query, open) = plan.frames
        val port = portResolver(query.portRole)!!
        val vend = Vend(port, channelOf(open.hex, open.portRole), open.hex)
        synchronized(lock) {
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
            completion = vend.done
        }
        val listener = BoardSerialFacade.OnDataReceivedListener { eventPort, data, size ->
            if (eventPort == vend.port && data != null && isActive(vend)) {
                vend.decoder.append(data, size).filter { it.address == 0 }.forEach { onFrame(vend, it) }
            }
        }
        vend.listener = listener
        // Registered before the first send so a quick reply is not missed.
        BoardSerialFacade.onDataReceived(listener)
        vend.timeout = Runnable { if (isActive(vend)) finish(vend, null, VendFailure(VendErrorCode.RESULT_TIMEOUT, null, DRIVER)) }
        handler.postDelayed(vend.timeout!!, plan.timeoutMs)
        if (!sendHex(port, query.hex)) {
            finish(vend, null, null, BoardCommandResult.START_FAILED)
            return BoardCommandResult.START_FAILED
        }
        return BoardCommandResult.SENT
    }

    private fun onFrame(vend: Vend, frame: TcnGreenSpringFrame) {
        if (!vend.opened) {
            // The slot query is answered: the handshake is done, so the open frame goes out.
            vend.opened = true
            if (!sendHex(vend.port, vend.open)) finish(vend, null, VendFailure(VendErrorCode.SEND_FAILED, null, DRIVER))
            return
        }
        val failure = if (frame.error == 0) null else TcnGreenSpringErrorMapper.failure(DRIVER, frame.error)
        finish(vend, frame.error, failure)
    }

    private fun finish(
        vend: Vend,
        code: Int?,
        failure: VendFailure?,
        result: BoardCommandResult = BoardCommandResult.SENT,
    ) {
        synchronized(lock) {
            if (active !== vend) return
            active = null
        }
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        vend.timeout?.let(handler::removeCallbacks)
        vend.done.complete(result)
        // A vend that never started, or was cancelled, reports through its command result only.
        if (result != BoardCommandResult.SENT) return
        BoardRuntime.emit(
            BoardEvent.VendCallback(
                DRIVER,
                vend.channel,
                failure == null,
                code ?: failure?.protocolCode ?: 0,
                failure?.message ?: "出货完成",
                failure,
            )
        )
    }

    private fun isActive(vend: Vend): Boolean = !stopped.get() && synchronized(lock) { active === vend }

    override suspend fun awaitCompletion(): BoardCommandResult =
        (synchronized(lock) { completion } ?: CompletableDeferred(BoardCommandResult.SENT)).await()

    override fun cancelActive() {
        synchronized(lock) { active }?.let { finish(it, null, null, BoardCommandResult.START_FAILED) }
    }

    override fun shutdown() {
        if (!stopped.compareAndSet(false, true)) return
        synchronized(lock) { active }?.let { vend ->
            synchronized(lock) { active = null }
            vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
            vend.done.complete(BoardCommandResult.START_FAILED)
        }
        if (threadDelegate.isInitialized()) threadDelegate.value.quitCompat()
    }

    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "no frames"
        if (plan.frames.any { it.hex.isBlank() }) return "blank frame"
        if (plan.sendMode !in SUPPORTED_SEND_MODES) return "sendMode=${plan.sendMode} requires a custom runtime"
        if (plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND && plan.frames.size != 2) return "handshake needs query and open frames"
        return null
    }

    /** The open frame carries the local number (channel modulo 80); the port role gives the board. */
    private fun channelOf(openHex: String, role: PortRole): String {
        val local = openHex.substring(4, 6).toInt(16).let { if (it == 0) LOCAL_CHANNELS else it }
        val board = when (role) {
            PortRole.SECONDARY -> 2
            PortRole.TERTIARY -> 3
            else -> 1
        }
        return ((board - 1) * LOCAL_CHANNELS + local).toString()
    }

    private companion object {
        const val DRIVER = TcnGreenSpringProtocol.DRIVER_ID
        const val LOCAL_CHANNELS = 80
        val SUPPORTED_SEND_MODES = setOf(
            SendMode.DIRECT,
            SendMode.DIRECT_SEQUENCE,
            SendMode.PORT_SELECTED,
            SendMode.HANDSHAKE_THEN_COMMAND,
        )
    }
}

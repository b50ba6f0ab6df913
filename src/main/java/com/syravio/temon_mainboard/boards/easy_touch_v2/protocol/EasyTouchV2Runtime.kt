/*
 * Runs one command at a time against an EasyTouch V2 controller on the MAIN serial port, sending
 * frames only as replies to frames the controller sends. execute hooks a serial listener, arms a
 * timeout on a lazily started handler thread and returns SENT at once. The listener splits
 * incoming bytes into frames, lets the shared EasyTouchV2State build replies, and tracks progress
 * until every expected frame is acknowledged or a vend result arrives. Every ending goes through
 * one finish step that unhooks the listener, resets state, completes the deferred read by
 * awaitCompletion and, for vend commands, emits a VendCallback. cancelActive and shutdown reach
 * the active command through the cancel lambda guarded by lock.
 */
package com.syravio.temon_mainboard.boards.easy_touch_v2.protocol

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
import com.syravio.temon_mainboard.runtime.HexCodec
import com.syravio.temon_mainboard.runtime.sendHex
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred

internal class EasyTouchV2Runtime(private val state: EasyTouchV2State) : BoardCommandExecutor {
    /**
     * The thread starts only when the handler is first used; the isInitialized checks in cleanup
     * avoid starting it just to tear it down.
     */
    private val thread = lazy { CoroutineHandlerThread("easytouch-v2").also { it.start() } }
    private val handler = lazy { CoroutineHandler(thread.value.looper) }
    /**
     * running allows at most one command at a time; closed flips once, in shutdown, and blocks new
     * commands and sends.
     */
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val lock = Any()

    /**
     * cancel holds the active command's stop lambda and completion its deferred; both are written
     * under lock.
     */
    private var cancel: (() -> Unit)? = null
    private var completion: CompletableDeferred<BoardCommandResult>? = null

    override fun unsupportedReason(plan: CommandPlan): String? =
        when {
            // A plan passes only if it is supported, has a positive timeout, uses queued polling
            // with ACK responses, and every frame targets MAIN with non-blank hex.
            !plan.isSupported || plan.timeoutMs <= 0 -> "invalid plan"
            plan.sendMode != SendMode.QUEUED_POLLING || plan.responseMode != ResponseMode.ACK -> "unsupported plan"
            plan.frames.any { it.portRole != PortRole.MAIN || it.hex.isBlank() } -> "invalid frame"
            else -> null
        }

    override fun execute(
        port: String?,
        plan: CommandPlan,
    ): BoardCommandResult = execute({ role -> if (role == PortRole.MAIN) port else null }, plan)

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        // Closed, plan and port checks come before the running compareAndSet, so a rejected call
        // never leaves running set.
        if (closed.get() || unsupportedReason(plan) != null) return BoardCommandResult.UNSUPPORTED
        val port = portResolver(PortRole.MAIN) ?: return BoardCommandResult.UNSUPPORTED
        if (!running.compareAndSet(false, true)) return BoardCommandResult.COMMAND_RUNNING

        val expected = plan.frames.map { it.hex }
        val vendChannel = plan.runtimeData as? String
        // A vend command (channel in runtime data) waits for a vend result; otherwise every frame must be acknowledged.
        val vend = expected.firstOrNull()?.takeIf { vendChannel != null }
        val done = CompletableDeferred<BoardCommandResult>()
        val index = AtomicInteger()
        val finished = AtomicBoolean(false)
        val commandId = AtomicLong()
        // These are declared before finish so it can refer to them, and all are assigned before
        // the listener is registered.
        lateinit var timeout: Runnable
        var listener: BoardSerialFacade.OnDataReceivedListener? = null
        lateinit var stop: () -> Unit

        fun finish(result: String, message: String = "", code: Int? = null) {
            // The compareAndSet lets only the first of timeout, reply, rejection or cancel end the
            // command; later calls return here.
            if (!finished.compareAndSet(false, true)) return
            listener?.let { BoardSerialFacade.removeOnDataReceived(it) }
            if (handler.isInitialized()) handler.value.removeCallbacks(timeout)
            // A vend that neither produced a result nor was rejected is cancelled in state, such
            // as after a timeout.
            if (vend != null && result != "SUCCESS" && result != "REJECTED") state.cancelVend()
            state.setCommandActive(false)
            state.finish(commandId.get(), result, message)
            // The identity check keeps a newer command's stop lambda from being cleared.
            synchronized(lock) { if (cancel === stop) cancel = null }
            running.set(false)
            done.complete(if (result == "SUCCESS") BoardCommandResult.SENT else BoardCommandResult.START_FAILED)
            // Cancelled vends emit no callback.
            if (vendChannel != null && result != "CANCELLED") {
                val failure =
                    when {
                        result == "TIMEOUT" -> VendFailure(VendErrorCode.RESULT_TIMEOUT, profileId = DRIVER_ID)
                        // A vend result with code 0 reports success; any other code, such as 3,
                        // becomes BOARD_REPORTED_FAILURE carrying 3.
                        result == "SUCCESS" && code == 0 -> null
                        result == "SUCCESS" -> VendFailure(VendErrorCode.BOARD_REPORTED_FAILURE, code, DRIVER_ID)
                        result == "REJECTED" -> VendFailure(VendErrorCode.BOARD_REPORTED_FAILURE, code, DRIVER_ID)
                        else -> VendFailure(VendErrorCode.INTERNAL_ERROR, profileId = DRIVER_ID)
                    }
                // A timeout with no code reports RESULT_TIMEOUT's wire code, and a NAK rejection
                // reports 7.
                val eventCode = code ?: failure?.vendErrorCode?.wireCode ?: VendErrorCode.INTERNAL_ERROR.wireCode
                BoardRuntime.emit(
                    BoardEvent.VendCallback(
                        driverId = DRIVER_ID,
                        channel = vendChannel.trim(),
                        success = failure == null,
                        code = eventCode,
                        message = message.ifBlank { if (failure == null) "出货成功" else "出货失败" },
                        failure = failure,
                    ),
                )
            }
        }

        val hooked =
            object : BoardSerialFacade.OnDataReceivedListener {
                override fun onDataReceived(
                    target: String?,
                    data: ByteArray?,
                    size: Int,
                ) {
                    // Data from other ports, empty reads and data arriving after finish are
                    // ignored.
                    if (target != port || data == null || size <= 0 || finished.get()) return
                    val hex = runCatching { HexCodec.encode(data, 0, size) }.getOrNull() ?: return
                    // Parsing runs on the handler thread, which also fires the timeout.
                    handler.value.post {
                        EasyTouchV2Frames.split(hex).forEach { part ->
                            if (finished.get()) return@forEach
                            // Sampled before state.reply handles the frame, so the NAK check below
                            // sees whether a vend was pending when the frame arrived.
                            val rejectQueue = state.vendPending()
                            state.reply(part).forEach { response ->
                                if (send(port, response) && vend == null && response == expected.getOrNull(index.get())) {
                                    index.incrementAndGet()
                                    handler.value.removeCallbacks(timeout)
                                    handler.value.postDelayed(timeout, plan.timeoutMs)
                                }
                            }
                            if (vend != null) {
                                val vendResult = EasyTouchV2Frames.vendResult(part)
                                when {
                                    vendResult != null -> finish("SUCCESS", code = vendResult.result)
                                    // A 0x15 status counts as a rejection only while a vend was
                                    // pending.
                                    rejectQueue && EasyTouchV2Frames.isStatus(part, 0x15) ->
                                        finish("REJECTED", "controller NAK", REJECTED_RESULT_CODE)
                                }
                            } else if (EasyTouchV2Frames.isStatus(part, 0)) {
                                // With two expected frames, a status-0 frame after both were sent
                                // sees index 2 and finishes; an earlier one only confirms
                                // progress.
                                state.confirm(commandId.get(), index.get())
                                if (index.get() >= expected.size) finish("SUCCESS")
                            }
                        }
                    }
                }
            }

        timeout = Runnable { finish("TIMEOUT", "poll") }
        listener = hooked
        stop = { finish("CANCELLED", "cancelled") }
        // Setup runs under lock so shutdown cannot close the runtime between the closed check and
        // listener registration.
        synchronized(lock) {
            if (closed.get()) {
                running.set(false)
                done.complete(BoardCommandResult.START_FAILED).let { return BoardCommandResult.START_FAILED }
            }
            // startVend returning false means another vend is in progress.
            if (vend != null && !state.startVend(vend)) {
                running.set(false)
                done.complete(BoardCommandResult.COMMAND_RUNNING).let { return BoardCommandResult.COMMAND_RUNNING }
            }
            // Only non-vend commands queue their frames for state.reply to hand out.
            if (vend == null) state.enqueue(expected)
            completion = done
            cancel = stop
            // The id from state.begin tags the later confirm and finish calls for this command.
            commandId.set(state.begin(expected.size))
            state.setCommandActive(true)
            BoardSerialFacade.onDataReceived(hooked)
            handler.value.postDelayed(timeout, plan.timeoutMs)
        }
        // SENT means only that the command started; awaitCompletion yields the outcome.
        return BoardCommandResult.SENT
    }

    override fun cancelActive() {
        // cancel is read under lock but invoked after the lock is released, so finish does not run
        // while the lock is held.
        synchronized(lock) { cancel }?.invoke()
    }

    /**
     * With no command started yet, this returns SENT without waiting.
     */
    override suspend fun awaitCompletion(): BoardCommandResult = completion?.await() ?: BoardCommandResult.SENT

    override fun shutdown() {
        if (!closed.compareAndSet(false, true)) return
        cancelActive()
        state.setCommandActive(false)
        if (handler.isInitialized()) handler.value.removeCallbacksAndMessages(null)
        if (thread.isInitialized()) thread.value.quitCompat()
        running.set(false)
    }

    /**
     * Sends are refused once closed; a false result stops the step from counting as progress.
     */
    private fun send(port: String, hex: String): Boolean =
        synchronized(lock) {
            if (closed.get()) {
                false
            } else {
                port.sendHex(hex).also { ok ->
                    if (!ok) BoardLog.w(TAG, "EasyTouch V2 send failed")
                }
            }
        }

    private companion object {
        const val TAG = "EasyTouchV2Runtime"
        const val DRIVER_ID = "easy_touch_v2"
        /**
         * Result code reported when the controller NAKs a pending vend.
         */
        const val REJECTED_RESULT_CODE = 7
    }
}

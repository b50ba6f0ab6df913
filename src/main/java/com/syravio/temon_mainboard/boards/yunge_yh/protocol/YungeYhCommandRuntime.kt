/*
 * Runs YH vend plans as a small state machine on its own handler thread, and hands other plans to
 * a plain BoardCommandRuntime. execute claims one ActiveVend under a lock and hooks a serial
 * listener that turns bytes into frames and posts them to the handler. It then waits briefly for
 * the sale frame to be written. On the handler thread the vend moves from WAIT_ACCEPT, where the
 * sale is resent once if unacknowledged, to POLLING, where the order query repeats until a drop, a
 * mismatch or the poll limit. finish is the only place the active vend is cleared: it detaches
 * listener and timer, completes the deferred and emits the callback.
 */
package com.syravio.temon_mainboard.boards.yunge_yh.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BoardCommandRuntime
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
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only one vend can be in flight. Its mutable fields are changed by handler-thread tasks, while
 * the active reference is read and swapped under lock.
 */
internal class YungeYhCommandRuntime(
    internal val protocol: YungeYhProtocol,
    private val timing: Timing = Timing()
) : BoardCommandExecutor {

    companion object {
        private const val TAG = "YungeYhRuntime"
        /**
         * Failure codes put into VendCallback and VendFailure for outcomes this runtime decides
         * itself.
         */
        const val NO_ACK_CODE = 256
        const val TIMEOUT_CODE = 257
        const val SEND_FAILED_CODE = 258
        const val DROP_CODE = 259
        const val MOTOR_FAIL_CODE = 260
        const val ORDER_MISMATCH_CODE = 261
        const val ACK_TIMEOUT_MS = 3_000L
        const val FIRST_POLL_DELAY_MS = 4_000L
        const val NO_ACK_POLL_DELAY_MS = 1_000L
        const val POLL_INTERVAL_MS = 2_000L
        const val MAX_POLLS = 4
        /**
         * Compared with the motor and light fields of a polled order status.
         */
        private const val MOTOR_OK = 0x01
        private const val DROPPED = 0x01
        private const val START_TIMEOUT_MS = 3_000L
    }

    /**
     * Delays and poll limit for one runtime instance, defaulting to the companion constants.
     */
    internal data class Timing(
        val ackTimeoutMs: Long = ACK_TIMEOUT_MS,
        val firstPollDelayMs: Long = FIRST_POLL_DELAY_MS,
        val noAckPollDelayMs: Long = NO_ACK_POLL_DELAY_MS,
        val pollIntervalMs: Long = POLL_INTERVAL_MS,
        val maxPolls: Int = MAX_POLLS
    )

    internal enum class Phase { WAIT_ACCEPT, POLLING }

    /**
     * State of the running vend. Identity, not equality, tells whether a queued task or frame
     * still belongs to it.
     */
    internal data class ActiveVend(
        val port: String,
        val channel: Int,
        val sale: String,
        val query: String,
        val expectedOrder: ByteArray,
        val completion: CompletableDeferred<BoardCommandResult>,
        var phase: Phase = Phase.WAIT_ACCEPT,
        var saleAttempts: Int = 0,
        var polls: Int = 0,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var timeout: Runnable? = null
    )

    private val directRuntime = BoardCommandRuntime()
    /**
     * Thread and handler are created lazily, so a runtime that never vends, or is shut down first,
     * starts no thread.
     */
    private val threadDelegate = lazy {
        CoroutineHandlerThread("yunge-yh-runtime").also { it.start() }
    }
    private val handlerDelegate = lazy { CoroutineHandler(threadDelegate.value.looper) }
    internal val handler: CoroutineHandler get() = handlerDelegate.value
    private val lock = Any()
    private val stopped = AtomicBoolean(false)
    private var active: ActiveVend? = null
    /**
     * Not cleared by finish, so awaitCompletion still returns the last vend's result.
     */
    private var completion: CompletableDeferred<BoardCommandResult>? = null

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role -> if (role == PortRole.MAIN) port else null }, plan)

    /**
     * For a vend this returns once the sale frame is written. The outcome arrives later through
     * awaitCompletion and the emitted callback.
     */
    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        if (unsupportedReason(plan) != null) return BoardCommandResult.UNSUPPORTED
        if (!isVend(plan)) return directRuntime.execute(portResolver, plan)
        // A vend needs the MAIN port, and a null or blank path fails before any state is taken.
        val port = portResolver(PortRole.MAIN)?.takeIf { it.isNotBlank() }
            ?: return BoardCommandResult.START_FAILED
        val operation = plan.runtimeData as? YungeYhVendOperation
            ?: return BoardCommandResult.INVALID_ARGUMENT
        val order = YungeYhCommandBuilder.orderKey(operation.orderNo, operation.serial)
            ?: return BoardCommandResult.INVALID_ARGUMENT
        // First frame is the sale command, second the order query used while polling.
        val vend = ActiveVend(
            port = port,
            channel = operation.channel,
            sale = plan.frames[0].hex,
            query = plan.frames[1].hex,
            expectedOrder = order,
            completion = CompletableDeferred()
        )
        // Check and claim share one lock, so of two concurrent callers only one becomes active and
        // the other gets COMMAND_RUNNING.
        synchronized(lock) {
            if (active != null) return BoardCommandResult.COMMAND_RUNNING
            active = vend
            completion = vend.completion
        }
        // Drops bytes left from an earlier exchange so an old partial frame is not joined to this
        // vend's replies.
        protocol.resetDecoder()
        val listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(portPath: String?, data: ByteArray?, bytes: Int) {
                // Data from other ports, or arriving after this vend ended, is discarded before
                // decoding.
                if (portPath != vend.port || data == null || !isActive(vend)) return
                for (frame in protocol.acceptBytes(data, bytes)) {
                    // Frames are handled on the handler thread, the same thread that runs the
                    // timers, so phase and counters are not changed from two threads at once.
                    handler.post { handle(vend, frame) }
                }
            }
        }
        vend.listener = listener
        BoardSerialFacade.onDataReceived(listener)
        val started = CompletableDeferred<Boolean>()
        handler.post { started.complete(sendSale(vend)) }
        // Blocks the caller for up to START_TIMEOUT_MS. Called on the handler thread itself, the
        // posted send could not run before the wait ends, so the start would fail. If sendSale
        // already failed and finished the vend, this finish returns early because the vend is no
        // longer active.
        if (runBlocking { withTimeoutOrNull(START_TIMEOUT_MS) { started.await() } } != true) {
            return BoardCommandResult.START_FAILED.also { finish(vend, it, null) }
        }
        return BoardCommandResult.SENT
    }

    /**
     * A vend plan must carry exactly two non-blank frames, the sale and the query that execute
     * reads by index.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!isVend(plan)) return directRuntime.unsupportedReason(plan)
        return if (plan.frames.size == 2 && plan.frames.none { it.hex.isBlank() }) null
        else "invalid YH vend plan"
    }

    /**
     * With no vend ever started there is nothing to wait for, so SENT is returned.
     */
    override suspend fun awaitCompletion(): BoardCommandResult =
        synchronized(lock) { completion }?.await() ?: BoardCommandResult.SENT

    /**
     * Ends the active vend as START_FAILED without emitting a vend callback.
     */
    override fun cancelActive() {
        synchronized(lock) { active }?.let { finish(it, BoardCommandResult.START_FAILED, null) }
        directRuntime.cancelActive()
    }

    /**
     * compareAndSet makes any second call a no-op. Once stopped, isActive is false for every vend,
     * so frames and timers already queued do nothing.
     */
    override fun shutdown() {
        if (!stopped.compareAndSet(false, true)) return
        cancelActive()
        directRuntime.shutdown()
        // Checking isInitialized avoids creating the thread or handler only to stop them.
        if (handlerDelegate.isInitialized()) handler.removeCallbacksAndMessages(null)
        if (threadDelegate.isInitialized()) threadDelegate.value.quitCompat()
    }

    /**
     * Gives log text for the exception codes seen in handle; any code other than 18, 19 or 21 gets
     * the generic text.
     */
    private fun exceptionMessage(code: Int): String = when (code) {
        18 -> "光幕故障或遮挡"
        19 -> "主板繁忙"
        21 -> "订单重复提交"
        else -> "未知异常"
    }

    private fun handle(vend: ActiveVend, frame: YungeYhFrame) {
        if (!isActive(vend)) return
        // Busy frames are ignored, so whatever timer is pending keeps running.
        if (YungeYhParser.busy(frame)) return
        YungeYhParser.exception(frame)?.let { code ->
            BoardLog.w(TAG, "YH exception code=${code.toInt()} (${exceptionMessage(code.toInt())}), phase=${vend.phase}")
            // An exception frame during WAIT_ACCEPT moves on to polling as an acceptance would.
            // During POLLING it is only logged.
            if (vend.phase == Phase.WAIT_ACCEPT) startPolling(vend, timing.firstPollDelayMs)
            return
        }
        when (vend.phase) {
            Phase.WAIT_ACCEPT -> if (YungeYhParser.accepted(frame)) startPolling(vend, timing.firstPollDelayMs)
            Phase.POLLING -> {
                // Frames that do not parse as an order status are ignored.
                val status = YungeYhParser.orderStatus(frame.hex, vend.expectedOrder) ?: return
                when {
                    !status.orderMatched -> finish(
                        vend, BoardCommandResult.START_FAILED,
                        failure(vend, ORDER_MISMATCH_CODE, VendErrorCode.BOARD_REPORTED_FAILURE, "订单号不一致")
                    )
                    // A drop seen by the light together with a motor success ends the vend at
                    // once, even before the poll limit.
                    status.light == DROPPED && status.motor == MOTOR_OK -> finish(vend, BoardCommandResult.SENT, success(vend))
                    // Once all polls are sent, the next status without a confirmed drop decides:
                    // motor 0 is a failure, any other motor value counts as success. Before that
                    // the vend waits for the next poll or timer.
                    vend.polls >= timing.maxPolls -> finishPolled(vend, status)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Resets the phase to WAIT_ACCEPT and arms an ack timer. A failed write finishes the vend with
     * SEND_FAILED and returns false.
     */
    private fun sendSale(vend: ActiveVend): Boolean {
        vend.phase = Phase.WAIT_ACCEPT
        if (!sendHex(vend.port, vend.sale)) {
            finish(vend, BoardCommandResult.START_FAILED, failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "出货指令发送失败"))
            return false
        }
        // Without an acknowledgement the sale is sent once more, then the order is polled.
        val timeout = Runnable {
            if (isActive(vend) && vend.phase == Phase.WAIT_ACCEPT) {
                // The first send leaves saleAttempts at 1, so the first timeout resends. The
                // resend makes it 2, so the second timeout starts polling. With defaults the sale
                // goes out at 0 s and 3 s, and the first query at 7 s.
                if (vend.saleAttempts < 2) sendSale(vend) else startPolling(vend, timing.noAckPollDelayMs)
            }
        }
        vend.saleAttempts++
        vend.timeout = timeout
        handler.postDelayed(timeout, timing.ackTimeoutMs)
        return true
    }

    private fun startPolling(vend: ActiveVend, delay: Long) {
        if (!isActive(vend)) return
        // Cancels the pending ack timer so it cannot resend the sale after the board has accepted.
        vend.timeout?.let(handler::removeCallbacks)
        vend.phase = Phase.POLLING
        vend.timeout = Runnable { if (isActive(vend)) poll(vend) }
        handler.postDelayed(vend.timeout!!, delay)
    }

    /**
     * Each poll counts itself before writing, so polls equals query attempts. With defaults and
     * acceptance at time A, queries go out at A+4, A+6, A+8 and A+10 s. At A+12 s the timer sees 4
     * of 4 polls and fails with TIMEOUT_CODE.
     */
    private fun poll(vend: ActiveVend) {
        if (!isActive(vend) || vend.phase != Phase.POLLING) return
        vend.polls++
        if (!sendHex(vend.port, vend.query)) {
            finish(vend, BoardCommandResult.START_FAILED, failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "查单指令发送失败"))
            return
        }
        val timeout = Runnable {
            if (!isActive(vend) || vend.phase != Phase.POLLING) return@Runnable
            if (vend.polls >= timing.maxPolls) {
                finish(vend, BoardCommandResult.START_FAILED, failure(vend, TIMEOUT_CODE, VendErrorCode.RESULT_TIMEOUT, "出货结果超时"))
            } else {
                poll(vend)
            }
        }
        vend.timeout = timeout
        handler.postDelayed(timeout, timing.pollIntervalMs)
    }

    private fun finishPolled(vend: ActiveVend, status: YungeYhOrderStatus) {
        if (status.motor == 0) {
            finish(vend, BoardCommandResult.START_FAILED, terminalFailure(vend, status))
        } else {
            finish(vend, BoardCommandResult.SENT, success(vend))
        }
    }

    /**
     * Several paths may try to finish the same vend. The identity check under lock lets only the
     * first one detach, complete and emit, while later calls return early. Listener and timer are
     * removed outside the lock.
     */
    private fun finish(vend: ActiveVend, result: BoardCommandResult, callback: BoardEvent.VendCallback?) {
        synchronized(lock) {
            if (active !== vend) return
            active = null
        }
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        vend.timeout?.let(handler::removeCallbacks)
        vend.completion.complete(result)
        callback?.let(BoardRuntime::emit)
    }

    private fun success(vend: ActiveVend) = BoardEvent.VendCallback("yunge_yh", vend.channel.toString(), true, 0, "出货成功")

    private fun failure(vend: ActiveVend, code: Int, error: VendErrorCode, message: String): BoardEvent.VendCallback =
        BoardEvent.VendCallback("yunge_yh", vend.channel.toString(), false, code, message, VendFailure(error, code, "yunge_yh", message))

    /**
     * Picks the failure event from the motor field: 0 gives MOTOR_FAIL_CODE, any other value
     * DROP_CODE.
     */
    private fun terminalFailure(vend: ActiveVend, status: YungeYhOrderStatus): BoardEvent.VendCallback =
        if (status.motor == 0) failure(vend, MOTOR_FAIL_CODE, VendErrorCode.BOARD_REPORTED_FAILURE, "电机转动失败")
        else failure(vend, DROP_CODE, VendErrorCode.DROP_NOT_DETECTED, "光幕未检测到货物掉落")

    /**
     * True only while the runtime is not stopped and this exact vend is still the active one.
     */
    private fun isActive(vend: ActiveVend) = !stopped.get() && synchronized(lock) { active === vend }

    /**
     * Only plans with both modes run as vends here, and all others go to directRuntime.
     */
    private fun isVend(plan: CommandPlan) =
        plan.sendMode == SendMode.HANDSHAKE_THEN_COMMAND &&
            plan.responseMode == ResponseMode.STREAM_STATE
}

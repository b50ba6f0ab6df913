package com.syravio.temon_mainboard.boards.zj_tcn_sd.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BoardCommandRuntime
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.quitCompat
import com.syravio.temon_mainboard.runtime.BoardRuntime
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.sendHex
import kotlinx.coroutines.CompletableDeferred
import com.syravio.temon_mainboard.BoardLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs spring vends as a two-step serial exchange: it sends the query frame, waits for a response
 * whose status is the OK value, then sends the ship frame and waits for the final response. Plans
 * without a spring operation go to directRuntime instead. State shared between callers, the serial
 * listener and the timeout handler lives in activeVend and completion, both guarded by lock, and
 * only one spring vend can be active at a time. Each vend ends through finish, which unregisters
 * the listener, cancels the timer, completes the deferred and emits a callback.
 */
internal class ZjTcnSdCommandRuntime(
    private val timing: Timing = Timing(),
) : BoardCommandExecutor {

    /**
     * Each phase gets its own timer: the query timer starts after the query frame is sent, and the
     * vend timer replaces it once the ship frame is out.
     */
    internal data class Timing(
        val queryTimeoutMs: Long = 1_000L,
        val vendTimeoutMs: Long = 30_000L,
    )

    /**
     * Holds the state of one spring vend. Its identity is compared with activeVend, so listeners,
     * timers and responses that belong to a finished vend become no-ops. phase and timeout are
     * read and written under lock.
     */
    internal data class ActiveVend(
        val port: String,
        val channel: Int,
        val cabinetIndex: Int,
        val vendorCoilId: Int,
        val channelAddress: Int,
        val callbackChannel: String,
        val boardGroup: Int,
        val dropCheck: Boolean,
        val shipFrame: String,
        val completion: CompletableDeferred<BoardCommandResult>,
        val decoder: ZjTcnSdSpringDecoder = ZjTcnSdSpringDecoder(),
        var phase: Phase = Phase.QUERY,
        var listener: BoardSerialFacade.OnDataReceivedListener? = null,
        var timeout: Runnable? = null,
    )

    /**
     * The flow is QUERY, then ARMING_SHIP, then SHIP, then FINISHING. ARMING_SHIP and FINISHING
     * mark a response that has already been claimed, so a second response or a racing timer in
     * those phases is ignored.
     */
    internal enum class Phase {
        QUERY,
        ARMING_SHIP,
        SHIP,
        FINISHING,
    }

    /**
     * Also the fallback for awaitCompletion when no spring deferred is held.
     */
    private val directRuntime = BoardCommandRuntime()
    /**
     * The thread and handler start lazily on the first scheduled timeout, so cleanup checks
     * isInitialized before touching them rather than starting a thread just to stop it.
     */
    private val threadDelegate = lazy { CoroutineHandlerThread("zj-tcn-sd-runtime").also { it.start() } }
    private val handlerDelegate = lazy { CoroutineHandler(threadDelegate.value.looper) }
    private val handler: CoroutineHandler get() = handlerDelegate.value
    /**
     * Set once by shutdown; after that execute refuses work and isActive makes listeners drop
     * data.
     */
    private val stopped = AtomicBoolean(false)
    private val lock = Any()
    private var activeVend: ActiveVend? = null
    /**
     * Stays set after a vend finishes, so awaitCompletion still returns the last result; it is
     * cleared only by a direct plan or by cancelActive.
     */
    private var completion: CompletableDeferred<BoardCommandResult>? = null

    /**
     * Only the MAIN role resolves to the given port, so a spring operation on SECONDARY or
     * TERTIARY gets a null port and returns START_FAILED.
     */
    override fun execute(
        port: String?,
        plan: CommandPlan,
    ): BoardCommandResult = execute({ role: PortRole -> if (role == PortRole.MAIN) port else null }, plan)

    override fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
    ): BoardCommandResult {
        if (stopped.get()) return BoardCommandResult.START_FAILED
        if (unsupportedReason(plan) != null) return BoardCommandResult.UNSUPPORTED

        // A non-spring plan is refused while a spring vend is running. Clearing completion makes
        // awaitCompletion fall through to directRuntime.
        val operation = plan.runtimeData as? ZjTcnSdSpringOperation
        if (operation == null) {
            synchronized(lock) {
                if (activeVend != null) return BoardCommandResult.COMMAND_RUNNING
                completion = null
            }
            return directRuntime.execute(portResolver, plan)
        }
        // A spring plan must carry exactly two frames, the query first and the ship frame second.
        // Both must be valid requests on the operation's port role.
        if (plan.frames.size != 2 ||
            !ZjTcnSdSpringCodec.isRequest(plan.frames[0].hex) ||
            !ZjTcnSdSpringCodec.isRequest(plan.frames[1].hex) ||
            plan.frames[0].portRole != plan.frames[1].portRole ||
            plan.frames[0].portRole != operation.portRole
        ) {
            return BoardCommandResult.INVALID_ARGUMENT
        }
        // A blank port name counts as missing.
        val port = portResolver(operation.portRole)?.takeIf { it.isNotBlank() }
            ?: return BoardCommandResult.START_FAILED
        diagnostic(
            port,
            "ROUTE logical=${operation.callbackChannel.trim()} parsed=${operation.channel} " +
                "cabinet=${operation.cabinetIndex + 1} coilId=${operation.vendorCoilId} " +
                "localSlot=${operation.localSlot} boardGroup=${operation.boardGroup} " +
                "role=${operation.portRole} query=${plan.frames[0].hex} ship=${plan.frames[1].hex}"
        )
        val vend = ActiveVend(
            port = port,
            channel = operation.channel,
            cabinetIndex = operation.cabinetIndex,
            vendorCoilId = operation.vendorCoilId,
            channelAddress = operation.localSlot,
            callbackChannel = operation.callbackChannel,
            boardGroup = operation.boardGroup,
            dropCheck = operation.dropCheck,
            shipFrame = plan.frames[1].hex,
            completion = CompletableDeferred(),
        )

        synchronized(lock) {
            // An active completion with no activeVend means a finish is still in progress, so a
            // new vend waits for it.
            if (activeVend != null || completion?.isActive == true) {
                return BoardCommandResult.COMMAND_RUNNING
            }
            activeVend = vend
            completion = vend.completion
        }

        // The listener is registered before the query is sent so that a fast reply is not missed.
        // The decoder buffers partial bytes and yields only whole responses, and the loop stops as
        // soon as handle returns true.
        vend.listener = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(
                receivedPort: String?,
                data: ByteArray?,
                size: Int,
            ) {
                if (receivedPort != vend.port || data == null || !isActive(vend)) return
                vend.decoder.append(data, size).forEach { response ->
                    if (handle(vend, response)) return
                }
            }
        }.also(BoardSerialFacade::onDataReceived)

        // No timer exists yet here, so finish only has to unregister the listener and complete the
        // deferred.
        if (!sendHex(vend.port, plan.frames[0].hex)) {
            finish(
                vend,
                BoardCommandResult.START_FAILED,
                failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "弹簧货道查询发送失败"),
            )
            return BoardCommandResult.START_FAILED
        }
        // If the reply already arrived and moved the phase on, scheduleTimeout posts nothing.
        scheduleTimeout(vend, Phase.QUERY, timing.queryTimeoutMs)
        return BoardCommandResult.SENT
    }

    /**
     * The await falls back to directRuntime only when no spring deferred is held, because await
     * itself returns a non-null result.
     */
    override suspend fun awaitCompletion(): BoardCommandResult? =
        synchronized(lock) { completion }?.await() ?: directRuntime.awaitCompletion()

    /**
     * Ends the active vend without emitting a callback, then completes the deferred in case no
     * vend held it; completing an already completed deferred has no effect. Clearing the handler
     * also drops any pending timeout.
     */
    override fun cancelActive() {
        synchronized(lock) { activeVend }?.let {
            finish(it, BoardCommandResult.START_FAILED, callback = null)
        }
        synchronized(lock) {
            completion?.complete(BoardCommandResult.START_FAILED)
            completion = null
        }
        directRuntime.cancelActive()
        if (handlerDelegate.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun shutdown() {
        // compareAndSet makes shutdown run only once even if several threads call it.
        if (!stopped.compareAndSet(false, true)) return
        cancelActive()
        directRuntime.shutdown()
        if (threadDelegate.isInitialized()) {
            threadDelegate.value.quitCompat()
        }
    }

    /**
     * For example, channel 271 gives "invalid channel", and boardGroup 1 fails because only group
     * 0 is accepted.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        val operation = plan.runtimeData as? ZjTcnSdSpringOperation
            ?: return directRuntime.unsupportedReason(plan)
        return when {
            operation.channel !in 1..270 -> "invalid channel"
            operation.localSlot !in 1..99 -> "invalid local slot"
            operation.boardGroup !in 0..0 -> "invalid board group"
            operation.portRole !in arrayOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY) -> "invalid cabinet port role"
            plan.frames.size != 2 -> "spring vend requires query and ship frames"
            else -> null
        }
    }

    /**
     * Returns true when the caller should stop processing the rest of the decoded chunk, which
     * happens once the query step has been settled. It returns false for ignored responses and
     * after the final result.
     */
    private fun handle(vend: ActiveVend, response: ZjTcnSdSpringResponse): Boolean {
        if (response.boardGroup != vend.boardGroup) {
            diagnostic(
                vend.port,
                "RX_IGNORED logical=${vend.callbackChannel.trim()} expectedGroup=${vend.boardGroup} " +
                    "actualGroup=${response.boardGroup} status=${response.status.hexByte()} " +
                    "info=${response.info.hexByte()} drop=${response.dropCheck.hexByte()}"
            )
            return false
        }
        diagnostic(
            vend.port,
            "RX logical=${vend.callbackChannel.trim()} phase=${vend.phase} " +
                "cabinet=${vend.cabinetIndex + 1} coilId=${vend.vendorCoilId} " +
                "localSlot=${vend.channelAddress} status=${response.status.hexByte()} " +
                "meaning=${statusMeaning(response)} info=${response.info.hexByte()} " +
                "drop=${response.dropCheck.hexByte()}"
        )
        // The phase change under lock claims the response: only one caller moves QUERY to
        // ARMING_SHIP or SHIP to FINISHING, and the phase that was claimed is the one handled
        // below.
        val phase = synchronized(lock) {
            if (activeVend !== vend) return false
            when (vend.phase) {
                Phase.QUERY -> {
                    vend.phase = Phase.ARMING_SHIP
                    Phase.QUERY
                }
                Phase.SHIP -> {
                    vend.phase = Phase.FINISHING
                    Phase.SHIP
                }
                Phase.ARMING_SHIP, Phase.FINISHING -> return false
            }
        }
        when (phase) {
            Phase.QUERY -> {
                // 93 is the status that statusMeaning reports as OK. Any other status, such as 92,
                // ends the vend with code 0xFF.
                if (response.status != 93) {
                    finish(vend, BoardCommandResult.START_FAILED, failure(vend, 0xFF, VendErrorCode.BOARD_REPORTED_FAILURE, "弹簧货道查询失败"))
                    return true
                }
                // Resetting the decoder discards leftover query bytes so they cannot be parsed as
                // the ship reply.
                vend.decoder.reset()
                // A cancel or timeout between the two lock sections may already have finished the
                // vend; in that case the ship frame is never sent.
                val armed = synchronized(lock) {
                    if (activeVend === vend && vend.phase == Phase.ARMING_SHIP) {
                        vend.phase = Phase.SHIP
                        true
                    } else {
                        false
                    }
                }
                if (!armed) return true
                if (!sendHex(vend.port, vend.shipFrame)) {
                    finish(vend, BoardCommandResult.START_FAILED, failure(vend, SEND_FAILED_CODE, VendErrorCode.SEND_FAILED, "弹簧出货指令发送失败"))
                    return true
                }
                // This swaps the query timer for the longer vend timer; scheduleTimeout removes
                // the earlier task.
                scheduleTimeout(vend, Phase.SHIP, timing.vendTimeoutMs)
                return true
            }

            Phase.SHIP -> {
                // A non-OK final status takes its code from the codec rather than using a fixed
                // value.
                if (response.status != 93) {
                    finish(
                        vend,
                        BoardCommandResult.START_FAILED,
                        failure(vend, ZjTcnSdSpringCodec.errorCode(response), VendErrorCode.BOARD_REPORTED_FAILURE, "弹簧出货失败"),
                    )
                } else if (vend.dropCheck && response.dropCheck != 170 && response.dropCheck != 204) {
                    // The drop sensor did not confirm the item; prefer the board's info byte as the code.
                    val code = response.info.takeIf { it != 0 } ?: DROP_NOT_DETECTED_CODE
                    // For example, info 7 gives code 7, while info 0 falls back to code 4.
                    finish(
                        vend,
                        BoardCommandResult.START_FAILED,
                        failure(vend, code, VendErrorCode.DROP_NOT_DETECTED, "弹簧出货未检测到商品"),
                    )
                } else {
                    // Reached when the status is OK and either drop checking is off or the sensor
                    // byte is one of the two accepted values.
                    finish(vend, BoardCommandResult.SENT, success(vend))
                }
            }

            else -> Unit
        }
        return false
    }

    /**
     * Returns false after shutdown or once a different vend, or none, is current.
     */
    private fun isActive(vend: ActiveVend): Boolean {
        if (stopped.get()) return false
        return synchronized(lock) { activeVend === vend }
    }

    /**
     * The identity check under lock lets only the first of a racing response, timeout or cancel
     * end the vend; later calls return early. Cleanup then runs outside the lock.
     */
    private fun finish(
        vend: ActiveVend,
        result: BoardCommandResult,
        callback: BoardEvent.VendCallback?,
    ) {
        synchronized(lock) {
            if (activeVend !== vend) return
            activeVend = null
        }
        diagnostic(
            vend.port,
            "FINISH logical=${vend.callbackChannel.trim()} cabinet=${vend.cabinetIndex + 1} " +
                "coilId=${vend.vendorCoilId} localSlot=${vend.channelAddress} " +
                "result=$result callback=${callback?.success ?: "none"} " +
                "code=${callback?.code ?: "none"}"
        )
        vend.listener?.let(BoardSerialFacade::removeOnDataReceived)
        vend.timeout?.let(handler::removeCallbacks)
        vend.completion.complete(result)
        callback?.let(BoardRuntime::emit)
    }

    /**
     * When the task fires, it acts only if its vend is still current, still in the same phase and
     * still holds this exact task. A timer superseded by a later phase therefore does nothing even
     * if it was not removed in time. lateinit lets the task compare itself.
     */
    private fun scheduleTimeout(vend: ActiveVend, phase: Phase, delayMs: Long) {
        lateinit var task: Runnable
        task = Runnable {
            val shouldFinish = synchronized(lock) {
                activeVend === vend && vend.phase == phase && vend.timeout === task
            }
            if (shouldFinish) {
                diagnostic(
                    vend.port,
                    "TIMEOUT logical=${vend.callbackChannel.trim()} phase=$phase " +
                        "cabinet=${vend.cabinetIndex + 1} coilId=${vend.vendorCoilId} " +
                        "localSlot=${vend.channelAddress} delayMs=$delayMs"
                )
                finish(vend, BoardCommandResult.START_FAILED, failure(vend, TIMEOUT_CODE, VendErrorCode.RESULT_TIMEOUT, "主板出货响应超时"))
            }
        }
        // If the vend has already finished or moved past this phase, no timer is posted.
        val previous = synchronized(lock) {
            if (activeVend !== vend || vend.phase != phase) return
            val previous = vend.timeout
            vend.timeout = task
            previous
        }
        // The earlier timer is removed so that only the newest timer stays posted.
        if (previous != null) {
            handler.removeCallbacks(previous)
        }
        handler.postDelayed(task, delayMs)
    }

    /**
     * A successful vend always reports code 0.
     */
    private fun success(vend: ActiveVend) = BoardEvent.VendCallback(
        driverId = "zj_tcn_sd",
        channel = vend.callbackChannel,
        success = true,
        code = 0,
        message = "出货成功",
    )

    /**
     * The same code goes into both the callback and the VendFailure.
     */
    private fun failure(vend: ActiveVend, code: Int, error: VendErrorCode, message: String) = BoardEvent.VendCallback(
        driverId = "zj_tcn_sd",
        channel = vend.callbackChannel,
        success = false,
        code = code,
        message = message,
        failure = VendFailure(error, code, "zj_tcn_sd", message),
    )

    /**
     * Used only to make the diagnostic logs readable.
     */
    private fun statusMeaning(response: ZjTcnSdSpringResponse): String = when (response.status) {
        92 -> "SLOT_MISSING"
        93 -> "OK"
        else -> "BOARD_FAILURE"
    }

    private fun diagnostic(port: String, message: String) {
        BoardLog.d("[SERIAL][$port]", "TCN170220 $message")
    }

    /**
     * Masks the value to its low eight bits, so 0x1AB prints as "0xAB" and -1 prints as "0xFF".
     */
    private fun Int.hexByte(): String = "0x%02X".format(this and 0xFF)

    companion object {
        // Both codes are above 0xFF, the code used for a failed query.
        const val TIMEOUT_CODE = 0x100
        const val SEND_FAILED_CODE = 0x101
        private const val DROP_NOT_DETECTED_CODE = 4
    }
}

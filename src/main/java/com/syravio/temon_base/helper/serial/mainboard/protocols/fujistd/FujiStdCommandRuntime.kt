/*
 * Runs one Fuji standard vend at a time through the SDK adapter and reports the outcome as a
 * MAIN_BOARD_VEND_RESULT event on RxBus. execute validates the plan, checks SDK availability,
 * claims commandRunning, and parses the command token. It then starts the vend and arms a timeout
 * inside RuntimeCommandGuard. A callback for the matching channel, or the timeout, posts the
 * result and calls finish. finish clears the timeout, cancels the SDK and releases the flag. SDK
 * callbacks and the timeout both run on the single worker thread, so they are handled one after
 * another.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd

import android.os.Handler
import android.os.HandlerThread

import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandExecutor
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.BoardVendCallbackResult
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.RuntimeCommandGuard
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum

import java.util.concurrent.atomic.AtomicBoolean

class FujiStdCommandRuntime internal constructor(
    private val sdkAdapter: FujiStdSdkAdapter = FujiStdSdkBridge.adapter
) : BoardCommandExecutor {
    /**
     * Created and started lazily on first use; its looper backs workerHandler.
     */
    private val workerThread: HandlerThread by lazy {
        HandlerThread("fuji-std-command-runtime").also { it.start() }
    }
    private val workerHandler: Handler by lazy { Handler(workerThread.looper) }
    /**
     * Set by execute's claim and released by finish or by early exits; while it is true, every
     * other execute returns COMMAND_RUNNING.
     */
    private val commandRunning = AtomicBoolean(false)

    /**
     * Routes both CUSTOM and MAIN roles to the single given port before delegating to the resolver
     * overload.
     */
    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult =
        execute({ role -> if (role == PortRole.CUSTOM || role == PortRole.MAIN) port else null }, plan)

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        unsupportedReason(plan)?.let { reason ->
            Logger.e(TAG, "Unsupported Fuji standard command plan: $reason")
            return BoardCommandResult.UNSUPPORTED
        }

        if (!sdkAdapter.isAvailable) {
            Logger.d(TAG, "Fuji standard SDK is not available: ${sdkAdapter.unavailableReason}")
            return BoardCommandResult.SDK_REQUIRED
        }
        // compareAndSet checks and claims in one atomic step, so two concurrent callers cannot
        // both get past this point.
        if (!commandRunning.compareAndSet(false, true)) {
            Logger.e(TAG, "Fuji standard command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }

        // The flag must be released before returning here, or every later command would be
        // rejected as already running.
        val command = parseVendCommand(plan.frames.first().hex) ?: run {
            commandRunning.set(false)
            return BoardCommandResult.INVALID_ARGUMENT
        }
        // Shared by the callback and the timeout so that only the first of them posts a result;
        // the other is ignored.
        val completed = AtomicBoolean(false)
        var timeoutRunnable: Runnable? = null

        fun finish() {
            // Makes finish idempotent, since both the timeout runnable and the callback may reach
            // it.
            if (!completed.compareAndSet(false, true)) return
            timeoutRunnable?.let { workerHandler.removeCallbacks(it) }
            sdkAdapter.cancel()
            commandRunning.set(false)
        }

        timeoutRunnable = Runnable {
            if (completed.get()) return@Runnable
            Logger.e(TAG, "Fuji standard command timeout waiting for SDK callback")
            // Reports the timeout as a failed vend on the command's channel with code 9.
            postVendResult(command.channel, false, SDK_TIMEOUT_CODE, "SDK callback timeout")
            finish()
        }

        // The cleanup block removes the pending timeout and cancels the SDK; this block is the
        // code handed to the guard.
        return RuntimeCommandGuard.start(
            tag = TAG,
            commandRunning = commandRunning,
            cleanup = {
                workerHandler.removeCallbacks(timeoutRunnable)
                sdkAdapter.cancel()
            }
        ) {
            val accepted = sdkAdapter.vend(
                channel = command.channel,
                payType = command.payType,
                timeoutMs = plan.timeoutMs,
                callback = object : FujiStdVendCallback {
                    override fun onResult(success: Boolean, channel: Int, code: Int, message: String) {
                        // Hopping onto the worker thread serialises the callback with the timeout
                        // runnable, which makes the completed check reliable.
                        workerHandler.post {
                            // A callback that arrives after the timeout or after an earlier result
                            // has already fired is dropped.
                            if (completed.get()) return@post
                            // 只处理当前命令通道的回调。
                            if (!FujiStdCallbackFilter.matchesVendCommand(command.channel, channel)) {
                                Logger.e(
                                    TAG,
                                    "Ignore Fuji standard SDK callback for non-current channel: " +
                                        "current=${command.channel}, callback=$channel, code=$code, message=$message"
                                )
                                return@post
                            }
                            postVendResult(channel, success, code, message)
                            finish()
                        }
                    }
                }
            )
            // A rejected vend is turned into an exception so that the guard handles it instead of
            // arming a timeout.
            if (!accepted) {
                throw IllegalStateException(sdkAdapter.unavailableReason ?: "Fuji standard SDK vend rejected")
            }
            // The timeout is armed only after the SDK accepts the vend; the SDK receives the same
            // plan.timeoutMs value.
            workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)
        }
    }

    /**
     * Returns the first failing check, or null when runnable; e.g. one CUSTOM frame
     * "FUJI_STD_VEND:3:1", timeout 45000, PORT_SELECTED, STREAM_STATE gives null.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (!plan.isSupported) return "no frames"
        if (plan.frames.size != 1) return "Fuji standard SDK command requires exactly one command token"

        val send = plan.frames.first()
        if (send.portRole != PortRole.CUSTOM) return "portRole=${send.portRole} requires SDK-managed routing"
        if (parseVendCommand(send.hex) == null) return "invalid Fuji standard SDK command token"
        if (plan.timeoutMs <= 0L) return "invalid timeoutMs=${plan.timeoutMs}"
        if (plan.sendMode != SendMode.PORT_SELECTED) return "sendMode=${plan.sendMode} requires SDK runtime"
        if (plan.responseMode != ResponseMode.STREAM_STATE) return "responseMode=${plan.responseMode} requires SDK callback runtime"
        return null
    }

    /**
     * "FUJI_STD_VEND:12:0" yields channel 12 and payType 0. "FUJI_STD_VEND:0:1" gives null because
     * channel 0 is outside 1..255. "FUJI_STD_VEND:12" gives null because it has only two parts.
     */
    private fun parseVendCommand(token: String): FujiStdVendCommand? {
        val parts = token.split(":")
        if (parts.size != 3 || parts[0] != COMMAND_PREFIX) return null
        val channel = parts[1].toIntOrNull() ?: return null
        val payType = parts[2].toIntOrNull() ?: return null
        if (channel !in 1..255 || payType !in 0..255) return null
        return FujiStdVendCommand(channel = channel, payType = payType)
    }

    private fun postVendResult(channel: Int, success: Boolean, code: Int, message: String) {
        // Channel is sent as a string under profileId "fuji_std", for both SDK callbacks and the
        // timeout.
        RxBus.post(
            EventBean(
                EventEnum.MAIN_BOARD_VEND_RESULT,
                BoardVendCallbackResult(
                    profileId = "fuji_std",
                    channel = channel.toString(),
                    success = success,
                    code = code,
                    message = message
                )
            )
        )
    }

    data class FujiStdVendCommand(
        val channel: Int,
        val payType: Int
    )

    private companion object {
        const val TAG = "FujiStdCommandRuntime"
        const val COMMAND_PREFIX = "FUJI_STD_VEND"
        const val SDK_TIMEOUT_CODE = 9
    }
}

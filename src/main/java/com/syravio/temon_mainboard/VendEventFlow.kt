/*
 * Runs one vend as a stream of events. A terminal-result wait starts first, then an optional
 * spring status read is primed, then the open-channel command is sent and Running is emitted. It
 * finishes with the terminal event or, after timeout recovery frames, a RESULT_TIMEOUT failure.
 * The two atomics are shared with the waiter: discardPrimedSerialResult is true only while a
 * primed read has been sent, and lastUnknownProtocolCode ends up in the timeout failure.
 * commandStarted becomes true only after the command is SENT.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartProtocol
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.VendCommandContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

internal suspend fun FlowCollector<VendEvent>.collectVendEvents(
    active: MainBoardController.ActiveSession,
    hardware: BoardVendSettings,
    controller: MainBoardController,
    commandStarted: Ref.BooleanRef,
    context: VendCommandContext,
    timeoutMs: Long,
    targetPort: String,
    request: VendRequest
) {
    // The scope ties the waiter and polling to this call, so an early return does not leave them
    // running.
    coroutineScope {
        val discardPrimedSerialResult = AtomicBoolean(false)
        val lastUnknownProtocolCode = AtomicReference<Int?>(null)
        // UNDISPATCHED runs the waiter up to its first suspension before any command below is
        // written.
        val terminalResult = async(start = CoroutineStart.UNDISPATCHED) {
            vendTerminalResult(
                timeoutMs = timeoutMs,
                controller = controller,
                targetPort = targetPort,
                discardPrimedSerialResult = discardPrimedSerialResult,
                active = active,
                context = context,
                hardware = hardware,
                lastUnknownProtocolCode = lastUnknownProtocolCode
            )
        }
        // Priming needs both the policy flag and a positive lightType; with lightType 0 the vend
        // goes straight to the open-channel command.
        if (active.definition.profile.vendFlowPolicy.primeStatusReadBeforeVendWithLight && hardware.lightType > 0) {
            // The flag is set before execute so that it is already true while the read is in
            // flight.
            discardPrimedSerialResult.set(true)
            val primed = runCatching {
                active.workflow.execute(
                    active.board,
                    MainBoardCommand.ReadSpring(
                        request.channel,
                        hardware.lightType,
                        hardware.boardCapacity,
                        hardware.tcnConfig,
                        hardware.targetBoardAddress,
                        hardware.targetLockNo
                    )
                )
            }.getOrElse { BoardCommandResult.START_FAILED }
            // A failed priming, including an exception mapped to START_FAILED, only clears the
            // flag and does not stop the vend.
            if (primed != BoardCommandResult.SENT) {
                discardPrimedSerialResult.set(false)
            }
        }

        // Exceptions are mapped to START_FAILED so that they take the same failure path as a
        // refused command.
        val result = runCatching {
            active.workflow.execute(
                active.board,
                context.toOpenChannelCommand()
            )
        }.getOrElse { error ->
            BoardLog.e("MainBoardController", "Vend command failed", error)
            BoardCommandResult.START_FAILED
        }

        if (result != BoardCommandResult.SENT) {
            // Cancelling the waiter lets coroutineScope return now instead of waiting out
            // timeoutMs.
            terminalResult.cancel()
            emit(controller.commandFailure(result, active))
            return@coroutineScope
        }

        commandStarted.element = true
        emit(VendEvent.Running())

        // Polling runs alongside the wait only when the protocol asks the controller to poll for
        // this context.
        val polling = if (active.protocol.controllerPollsVendStatus(context)) {
            launch {
                pollVendStatus(controller, active, request, hardware)
            }
        } else {
            null
        }
        // A null result means timeoutMs elapsed without a terminal event.
        val event = terminalResult.await()
        // Polling is cancelled and joined before anything is emitted or recovery frames are sent.
        polling?.cancelAndJoin()

        if (event != null) {
            emit(event)
            return@coroutineScope
        }

        BoardLog.w(
            "MainBoardController",
            "Vend result timeout: profile=${active.definition.driverId}, lastProtocolCode=${lastUnknownProtocolCode.get()}"
        )
        // Recovery frames go out in order, and a send failure is logged without skipping the
        // remaining frames.
        active.protocol.vendTimeoutRecovery(context).forEachIndexed { index, hex ->
            if (active.protocol is XjSmartProtocol && index > 0) {
                delay(500L)
            }
            runCatching {
                controller.transport.send(targetPort, hex.hexToBytes())
            }.onFailure { error ->
                BoardLog.w("MainBoardController", "Vend timeout recovery failed: ${error.javaClass.simpleName}")
            }
        }
        // The reported code is whatever the waiter last stored, or null if it stored none.
        emit(
            controller.vendFailure(
                errorCode = VendErrorCode.RESULT_TIMEOUT,
                active = active,
                lastUnknownProtocolCode = lastUnknownProtocolCode.get()
            )
        )
    }
}

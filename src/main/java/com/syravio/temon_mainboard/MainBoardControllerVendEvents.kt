/*
 * Builds the flow pieces used while waiting for a vend result. One source stays silent until the
 * active session's closed signal completes, then emits a SESSION_CHANGED failure. A filter logs
 * protocol codes carried by Running events and removes all Running events from the stream. Success
 * and Failed are the events treated as terminal.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.VendEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * Nothing is emitted until closed completes, so a collector sees this failure only after the
 * session ends.
 */
private suspend fun FlowCollector<VendEvent>.emitSessionChanged(
    controller: MainBoardController,
    active: MainBoardController.ActiveSession
) {
    active.closed.await()
    emit(controller.vendFailure(VendErrorCode.SESSION_CHANGED, active))
}

private fun trackUnregisteredProtocolCode(
    event: VendEvent,
    lastUnknownProtocolCode: AtomicReference<Int?>,
    active: MainBoardController.ActiveSession
) {
    // Events other than Running pass through here without logging.
    if (event is VendEvent.Running) {
        val code = event.protocolCode
        // getAndSet stores the new code and returns the previous one, so only a change is logged:
        // codes 7, 7, 9, 7 produce three warnings, not four. Null codes are not stored.
        if (code != null && lastUnknownProtocolCode.getAndSet(code) != code) {
            BoardLog.w(
                "MainBoardController",
                "Unregistered vend protocol code: profile=${active.definition.driverId}, protocolCode=$code"
            )
        }
    }
}

/**
 * Used by the filter after logging, so Running events are inspected but never reach downstream
 * collectors.
 */
private fun isNotRunning(event: VendEvent): Boolean = event !is VendEvent.Running

/** Ends the wait for a vend result with SESSION_CHANGED once the session is closed. */
internal fun terminalSource(
    active: MainBoardController.ActiveSession,
    controller: MainBoardController
): Flow<VendEvent> = flow { emitSessionChanged(controller, active) }

/** Logs unregistered protocol codes and lets only non-running events through. */
internal fun Flow<VendEvent>.unknownProtocolHandler(
    lastUnknownProtocolCode: AtomicReference<Int?>,
    active: MainBoardController.ActiveSession
): Flow<VendEvent> = onEach { trackUnregisteredProtocolCode(it, lastUnknownProtocolCode, active) }.filter(::isNotRunning)

/** Success and Failed end a vend. */
internal val VendEvent.isTerminal: Boolean
    get() = this is VendEvent.Success || this is VendEvent.Failed

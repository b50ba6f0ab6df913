package com.syravio.temon_mainboard

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.VendEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<VendEvent>.emitSessionChanged(
    controller: MainBoardController,
    active: MainBoardController.ActiveSession
) {
    // Suspends until the session closes, then reports SESSION_CHANGED.
    active.closed.await()
    emit(controller.vendFailure(VendErrorCode.SESSION_CHANGED, active))
}

private fun trackUnregisteredProtocolCode(
    event: VendEvent,
    lastUnknownProtocolCode: AtomicReference<Int?>,
    active: MainBoardController.ActiveSession
) {
    if (event is VendEvent.Running) {
        val code = event.protocolCode
        // getAndSet logs a code only when it differs from the last one seen, so a repeated code
        // logs once. Null codes leave the stored value unchanged.
        if (code != null && lastUnknownProtocolCode.getAndSet(code) != code) {
            BoardLog.w(
                "MainBoardController",
                "Unregistered vend protocol code: profile=${active.definition.driverId}, protocolCode=$code"
            )
        }
    }
}

private fun isNotRunning(event: VendEvent): Boolean = event !is VendEvent.Running

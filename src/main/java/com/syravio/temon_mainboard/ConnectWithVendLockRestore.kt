/*
 * Puts the previous session back and discards the pending candidate. Only a PortRestoreException
 * from that step changes the outcome: the previous session is then closed, its job cancelled, its
 * board released and its owned ports closed, and the state becomes Failed. Any other result,
 * including another exception, just restores previousState.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.MainBoardState
import kotlin.jvm.internal.Ref

/**
 * Puts the previous session back in place of a pending candidate. If restoring the
 * previous port fails, the previous session is torn down and the state becomes failed.
 */
internal class ConnectWithVendLockRestore(
    private val previous: MainBoardController.ActiveSession?,
    private val controller: MainBoardController,
    private val previousState: MainBoardState,
    private val pendingCandidate: Ref.ObjectRef<MainBoardController.ActiveSession?>,
) {
    suspend fun restore() {
        val restoreError = runCatching {
            // This is an identity check, so the previous session is reinstated only while the
            // candidate is still installed, and a different session is left alone.
            if (controller.session === pendingCandidate.element) {
                controller.session = previous
            }
            pendingCandidate.element?.let { candidate ->
                controller.discardCandidate(candidate, previous)
            }
        }.exceptionOrNull()
        if (restoreError !is MainBoardController.PortRestoreException) {
            controller._state.value = previousState
            return
        }
        previous?.closed?.complete(Unit)
        previous?.job?.cancel()
        previous?.let(controller::releaseBoard)
        previous?.ownedPorts?.forEach { port -> controller.closeOwnedPort(port) }
        controller.session = null
        controller._state.value = MainBoardState.Failed(
            previous?.definition?.driverId,
            "主板串口恢复失败",
        )
        BoardLog.e(
            "MainBoardController",
            "Restore previous port failed during cancellation",
            restoreError,
        )
    }
}

/*
 * Tries to switch the pending candidate back to the previous session. If that switch throws a
 * ProtocolFailureException, it releases the previous session's input, cancels its accept job,
 * cleans it up, restores its role ports, clears the selected port and reports a failed board
 * state. In every other case it puts back the earlier state.
 */
package unnamed

import kotlin.jvm.internal.Ref

private suspend fun MainBoardController.restorePreviousPort(
    previous: VendSession?,
    previousState: BoardState,
    pendingCandidate: Ref.ObjectRef<VendSession?>
) {
    val cancellation = runCatching {
        pendingCandidate.element?.let { switchPort(it, previous) }
    }.exceptionOrNull()
    // A null candidate, a successful switch or any other exception type all reach the else branch
    // and restore previousState.
    if (cancellation is ProtocolFailureException) {
        previous?.input?.complete(Unit)
        previous?.acceptJob?.cancel()
        previous?.let { cleanupSession(it) }
        previous?.ports?.forEach { restoreRolePort(it) }
        selectedPort = null
        stateHolder().value = BoardState.Failed(previous?.profile?.name, "主板串口恢复失败")
        MainBoardLog.error("MainBoardController", "Restore previous port failed during cancellation", cancellation)
    } else {
        stateHolder().value = previousState
    }
}

/*
 * Polls a vend in progress by sending a ReadSpring command for the requested channel about once a
 * second. Polling continues while the coroutine is active and the controller still holds the same
 * session object. Command failures are logged, and polling goes on.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.VendRequest
import com.syravio.temon_mainboard.core.MainBoardCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollVendStatus(
    controller: MainBoardController,
    active: MainBoardController.ActiveSession,
    request: VendRequest,
    settings: BoardVendSettings
) {
    // Reference identity is compared, so a replaced session stops polling even if it would compare
    // equal.
    if (!isActive || controller.session !== active) return
    delay(1000L)
    while (true) {
        if (controller.session !== active) return
        // Any failure of the read is logged by exception class name only, and the loop continues.
        runCatching {
            active.workflow.execute(
                active.board,
                MainBoardCommand.ReadSpring(
                    request.channel,
                    settings.lightType,
                    settings.boardCapacity,
                    settings.tcnConfig,
                    settings.targetBoardAddress,
                    settings.targetLockNo
                )
            )
        }.onFailure {
            BoardLog.w(
                "MainBoardController",
                "Vend poll failed: ${it::class.java.simpleName}"
            )
        }
        // The check is repeated after the command, because the session may have changed or the
        // scope may have been cancelled while it ran.
        if (!isActive || controller.session !== active) return
        delay(1000L)
    }
}

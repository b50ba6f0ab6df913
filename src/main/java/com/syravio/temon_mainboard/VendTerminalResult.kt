/*
 * Bounds controller.awaitTerminalResult by timeoutMs. It returns the event, or null once the time
 * runs out. The shared atomics pass straight through, so the caller sees any updates the wait
 * makes.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.core.VendCommandContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal suspend fun vendTerminalResult(
    timeoutMs: Long,
    controller: MainBoardController,
    targetPort: String,
    discardPrimedSerialResult: AtomicBoolean,
    active: MainBoardController.ActiveSession,
    context: VendCommandContext,
    hardware: BoardVendSettings,
    lastUnknownProtocolCode: AtomicReference<Int?>
): VendEvent? = withTimeoutOrNull(timeoutMs) {
    // With a zero or negative timeoutMs, withTimeoutOrNull returns null without running this
    // block.
    controller.awaitTerminalResult(
        targetPort = targetPort,
        discardPrimedSerialResult = discardPrimedSerialResult,
        active = active,
        context = context,
        hardware = hardware,
        lastUnknownProtocolCode = lastUnknownProtocolCode
    )
}

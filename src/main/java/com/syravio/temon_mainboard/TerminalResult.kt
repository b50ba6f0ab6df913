/*
 * Waits for the board's final vend outcome on one port by merging three result streams: parsed
 * serial frames, parsed controller events and terminalSource. Their results pass through
 * unknownProtocolHandler, which shares lastUnknownProtocolCode and the active session, before the
 * first terminal result is returned.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.core.VendCommandContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge

/**
 * Suspends until an element with isTerminal arrives, then cancels all merged collectors; if every
 * source completes first, first throws NoSuchElementException.
 */
internal suspend fun CoroutineScope.terminalResult(
    controller: MainBoardController,
    targetPort: String,
    discardPrimedSerialResult: AtomicBoolean,
    active: MainBoardController.ActiveSession,
    context: VendCommandContext,
    hardware: BoardVendSettings,
    lastUnknownProtocolCode: AtomicReference<Int?>,
) = merge(
    controller.transport.frames
        .filter { frame -> frame.port == targetPort }
        .mapNotNull { frame ->
            runCatching {
                // The discard check runs only after a successful, non-null parse, so bad frames
                // never use up the primed-result flag.
                active.parseVend(
                    frame = frame,
                    context = context,
                    pickupLockEnabled = hardware.pickupLockEnabled,
                    pickupLockSwitchIndex = hardware.pickupLockSwitchIndex,
                )
            }.onFailure {
                // Only the exception class name is logged, and collection continues with later
                // frames.
                BoardLog.w(
                    "MainBoardController",
                    "Ignore invalid vend frame: ${it.javaClass.simpleName}",
                )
            }
                .getOrNull()
                // A primed serial result is dropped once, then the flag is cleared
                ?.takeUnless { discardPrimedSerialResult.compareAndSet(true, false) }
        },
    controller.events.mapNotNull { event ->
        runCatching {
            // Unlike frame failures, callback parse failures are dropped without logging.
            active.parseVendCallback(
                event = event,
                context = context,
                pickupLockEnabled = hardware.pickupLockEnabled,
                pickupLockSwitchIndex = hardware.pickupLockSwitchIndex,
            )
        }.getOrNull()
    },
    terminalSource(active, controller),
)
    .unknownProtocolHandler(lastUnknownProtocolCode, active)
    .first { terminal -> terminal.isTerminal }

/*
 * Cancels a pending Kkit808 configuration by passing its completion flag, Ref holders and callback
 * to Kkit808CommandRuntime.finishConfiguration with a START_FAILED result. Because the holders are
 * passed as references, finishConfiguration works on the same objects the caller shares, and
 * implementing () -> Unit lets the action be stored wherever a plain callback is expected.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class Kkit808ConfigurationCancelAction(
    private val completed: AtomicBoolean,
    private val listener: Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>,
    private val runtime: Kkit808CommandRuntime,
    private val retryRunnable: Ref.ObjectRef<Runnable?>,
    private val onComplete: (BoardCommandResult) -> Unit,
    private val cancelCommand: Ref.ObjectRef<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        // The logged message ties this START_FAILED result to the runtime being released rather
        // than to a device reply.
        Kkit808CommandRuntime.finishConfiguration(
            completed = completed,
            listener = listener,
            runtime = runtime,
            retryRunnable = retryRunnable,
            onComplete = onComplete,
            cancelCommand = cancelCommand,
            result = BoardCommandResult.START_FAILED,
            loggedMessage = "Kkit808 configuration cancelled because the main-board runtime was released"
        )
    }
}

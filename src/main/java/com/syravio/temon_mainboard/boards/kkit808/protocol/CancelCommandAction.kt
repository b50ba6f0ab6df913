/*
 * Wraps a call to Kkit808CommandRuntime.finishExecute as a no-argument function. It passes the
 * completion flag, listener, retry and timeout runnables, channel target and cancel reference of
 * one execute command, together with a fixed cancellation message.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class CancelCommandAction(
    private val completed: AtomicBoolean,
    private val listener: Ref.ObjectRef<BoardSerialFacade.OnDataReceivedListener?>,
    private val runtime: Kkit808CommandRuntime,
    private val retryRunnable: Ref.ObjectRef<Runnable?>,
    private val timeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val target: Kkit808CommandBuilder.ChannelTarget,
    private val cancelCommand: Ref.ObjectRef<(() -> Unit)?>
) : () -> Unit {

    override fun invoke() {
        // The Ref holders themselves are passed, so finishExecute sees whatever they hold at the
        // moment this runs.
        Kkit808CommandRuntime.finishExecute(
            completed,
            listener,
            runtime,
            retryRunnable,
            timeoutRunnable,
            target,
            cancelCommand,
            message = "Kkit808 command cancelled because the main-board runtime was released"
        )
    }
}

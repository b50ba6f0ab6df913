/*
 * Zero-argument callback that hands its captured state to executeFinish, with
 * BoardCommandResult.START_FAILED as the final argument.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

import com.syravio.temon_mainboard.core.BoardCommandResult
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class StartFailedHandler(private val completed: AtomicBoolean, private val timeoutRunnable: Ref.ObjectRef<Runnable>, private val runtime: FujiCommandRuntime, private val retryRunnable: Ref.ObjectRef<Runnable>, private val diagnosticTimeoutRunnable: Ref.ObjectRef<Runnable>, private val completion: CompletableDeferred<BoardCommandResult>) : () -> Unit {

                    override fun invoke() {

                        // Unlike PriceSyncCancelled, completed comes before runtime here. The
                        // three runnable holders share a type, so keep the timeout, retry and
                        // diagnostic order matched to executeFinish.
                        executeFinish(

                            completed,

                            timeoutRunnable,

                            runtime,

                            retryRunnable,

                            diagnosticTimeoutRunnable,

                            completion,

                            BoardCommandResult.START_FAILED

                        )

                    }

                }

/*
 * Zero-argument callback that passes its captured runtime, completion flag, runnable holders and
 * deferred result to executeCompletePriceSync, along with a fixed cancellation message.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

import com.syravio.temon_mainboard.core.BoardCommandResult
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class PriceSyncCancelled(private val runtime: FujiCommandRuntime, private val completed: AtomicBoolean, private val timeoutRunnable: Ref.ObjectRef<Runnable>, private val retryRunnable: Ref.ObjectRef<Runnable>, private val diagnosticTimeoutRunnable: Ref.ObjectRef<Runnable>, private val completion: CompletableDeferred<BoardCommandResult>) : () -> Unit {

                    override fun invoke() {

                        // The three Ref.ObjectRef<Runnable> arguments share a type, so their order
                        // here (timeout, retry, diagnostic) must match the callee's parameters.
                        executeCompletePriceSync(

                            runtime,

                            completed,

                            timeoutRunnable,

                            retryRunnable,

                            diagnosticTimeoutRunnable,

                            completion,

                            "价格同步已取消"

                        )

                    }

                }

/*
 * Adapts a frame callback to a class: each FujiFrame passed to invoke is forwarded, together with
 * the command state captured at construction, to executeHandleFrame, and nothing else happens
 * here. The Ref holders, AtomicBoolean and CompletableDeferred are held by reference, so changes
 * made through them during handling are visible to every other holder of the same instances; the
 * list and map are only passed on.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

import com.syravio.temon_mainboard.core.BoardCommandResult
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Three fields are Ref.ObjectRef<Runnable>, four are Int? and three are Boolean, so the compiler
 * cannot catch two of them being swapped; keep this order identical to the call below.
 */
internal class FrameHandler(

                            private val runtime: FujiCommandRuntime,

                            private val phase: Ref.ObjectRef<FujiCommandRuntime.Phase>,

                            private val requiresVendAfterCheck: Boolean,

                            private val priceSync: Boolean,

                            private val retryRunnable: Ref.ObjectRef<Runnable>,

                            private val expectedReport: Int?,

                            private val standaloneDiagnostics: Boolean,

                            private val requestedVendChannel: Int?,

                            private val expectedReportType: Int?,

                            private val expectedSyncedPrices: List<Int>,

                            private val completed: AtomicBoolean,

                            private val timeoutRunnable: Ref.ObjectRef<Runnable>,

                            private val diagnosticTimeoutRunnable: Ref.ObjectRef<Runnable>,

                            private val completion: CompletableDeferred<BoardCommandResult>,

                            private val commandFrame: String,

                            private val targetPort: String,

                            private val diagnosticQueries: List<FujiCommandRuntime.DiagnosticQuery>,

                            private val diagnosticIndex: Ref.IntRef,

                            private val diagnosticReports: Map<FujiCommandRuntime.DiagnosticQuery, FujiFrame>,

                            private val requestedVendPrice: Int?) : (FujiFrame) -> Unit {

                    // Arguments follow constructor order, with the received frame appended last.
                    // This runs on whichever thread invokes the callback, and no locking is done
                    // here.
                    override fun invoke(frame: FujiFrame) {

                        executeHandleFrame(

                            runtime,

                            phase,

                            requiresVendAfterCheck,

                            priceSync,

                            retryRunnable,

                            expectedReport,

                            standaloneDiagnostics,

                            requestedVendChannel,

                            expectedReportType,

                            expectedSyncedPrices,

                            completed,

                            timeoutRunnable,

                            diagnosticTimeoutRunnable,

                            completion,

                            commandFrame,

                            targetPort,

                            diagnosticQueries,

                            diagnosticIndex,

                            diagnosticReports,

                            requestedVendPrice,

                            frame

                        )

                    }

                }

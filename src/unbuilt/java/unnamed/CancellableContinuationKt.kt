/*
 * Resumes a continuation in cancellable mode. For a DispatchedContinuation there are three paths:
 * hand it to its dispatcher, queue it on an unconfined event loop that is already running, or run
 * it inline on the current thread after a cancellation check. Any other continuation is simply
 * resumed with resumeWith. UNDEFINED and REUSABLE_CLAIMED are named sentinel tags.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.jvm.JvmField
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

public val UNDEFINED: SymbolTag = SymbolTag("UNDEFINED")
        @JvmField
public val REUSABLE_CLAIMED: SymbolTag = SymbolTag("REUSABLE_CLAIMED")
@InternalCoroutinesApi
fun <T> Continuation<T>.resumeCancellable(result: Result<T>, onCancellation: ((cause: Throwable) -> Unit)? = null) = when (this) {
    is DispatchedContinuation -> {
        val state = result.toState(onCancellation)
        // When a thread switch is needed, the state and mode are stored first, and then the
        // continuation itself is handed to the dispatcher as the runnable.
        if (dispatcher.isDispatchNeeded(context)) {
            _state = state
            // 可取消恢复模式
            resumeMode = 1
            dispatcher.dispatch(context, this)
        } else {
            val eventLoop = ThreadLocalEventLoop.eventLoop
            if (eventLoop.isUnconfinedLoopActive) {
                // 已处于无限制事件循环中：入队，避免重入恢复
                _state = state
                resumeMode = 1
                eventLoop.dispatchUnconfined(this)
            } else {
                // Inline path: the loop is marked in use for the whole run and released in
                // finally, so nested resumes during this run take the queuing branch above.
                eventLoop.incrementUseCount(true)
                try {
                    // 所属任务已不活跃时，以取消异常恢复
                    val job = context[Job]
                    // If the job is no longer active, the continuation is resumed with the job's
                    // cancellation exception instead of the given result.
                    val cancelled = if (job != null && !job.isActive) {
                        val cause = job.getCancellationException()
                        cancelCompletedResult(state, cause)
                        resumeWith(Result.failure(cause))
                        true
                    } else {
                        false
                    }
                    if (!cancelled) {
                        val delegateContext = continuation.context
                        // The delegate's thread-context elements are installed around the resume
                        // and restored afterwards, unless an undispatched completion reports that
                        // it will restore them itself.
                        val oldValue = updateThreadContext(delegateContext, countOrElement)
                        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                            continuation.updateUndispatchedCompletion(delegateContext, oldValue)
                        } else {
                            null
                        }
                        try {
                            continuation.resumeWith(result)
                        } finally {
                            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                                restoreThreadContext(delegateContext, oldValue)
                            }
                        }
                    }
                    // Drains events queued by nested resumes before the loop is released.
                    while (eventLoop.processUnconfinedEvent()) {}
                } catch (e: Throwable) {
                    // Any throwable from the inline run goes to handleFatalException instead of
                    // propagating to the caller.
                    handleFatalException(e, null)
                } finally {
                    eventLoop.decrementUseCount(true)
                }
            }
        }
    }
    else -> resumeWith(result)
}

/*
 * Runs a block under a time limit. withTimeoutOrNull wraps the caller's continuation in a
 * DelayedContinuation and schedules its timeout on the context's delay executor. It then starts
 * the block undispatched, so the block runs at once in the caller's thread. A cancellation raised
 * for that same continuation turns into null.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

fun timeoutException(time: Long, coroutine: Job): CoroutineCancellationException = CoroutineCancellationException("Timed out waiting for $time ms", coroutine)


fun <U, T : U> startTimeoutCoroutine(
    coroutine: DelayedContinuation<U, T>,
    block: TwoArgFunction<ScopeProvider, Continuation<T>, Any?>
): Any? {
    val disposable = coroutine.continuation.context.getDelayExecutor().scheduleTimeout(coroutine.time, coroutine, coroutine.context)
    disposeOnCompletion(coroutine, disposable)
    return startBlockUndispatched(coroutine, coroutine, block)
}

suspend fun<T> withTimeoutOrNull(timeMillis: Long, block: TwoArgFunction<ScopeProvider, Continuation<T>, Any?>): T? {
    // A zero or negative limit returns null without running the block.
    if (timeMillis <= 0L) return null
    var handle: DelayedContinuation<T, T>? = null
    try {
        return suspendCoroutineUninterceptedOrReturn {
            val coroutine = DelayedContinuation(timeMillis, it)
            // The handle is kept outside the lambda so that the catch below can tell this call's
            // timeout apart from other cancellations.
            handle = coroutine
            startTimeoutCoroutine(coroutine, block)
        }
    } catch (e: CoroutineCancellationException) {
        // The check is by identity, so only this call's own timeout maps to null; cancellations
        // from any other job propagate.
        if (e.coroutine !== handle) {
            throw e
        } else {
            return null
        }
    }
}

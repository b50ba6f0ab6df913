/*
 * Helpers that get a cancellable continuation for a delegate and register cancellation handlers on
 * one, each handler wrapped before it reaches invokeOnCancellation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.InternalCoroutinesApi

@InternalCoroutinesApi
fun CancellableContinuation2<*>.attachCancelHandler(
    handler: Disposable
) = invokeOnCancellation(handler = DisposeOnCancelHandler(handler))

fun <T> getCancellableContinuation(delegate: Continuation<T>): CancellableContinuation<T> {
    if (delegate !is ReusableContinuation<T>) {
        return CancellableContinuation(delegate, 1)

    }

    // reuse the cached continuation when it can be reset, otherwise create a new one
    val cancellable = delegate.getCancellable()?.takeIf { it.isReusable() }

    // Reached when the delegate has no cached continuation or it cannot be reused; a non-reusable
    // delegate gets 1 instead of 2.
    return cancellable ?: CancellableContinuation(delegate, 2)
}

fun CancellableContinuation2<*>.attachCompletionHandler(
    handler: Operation
) = invokeOnCancellation(handler = RemoveOnCancelHandler(handler))

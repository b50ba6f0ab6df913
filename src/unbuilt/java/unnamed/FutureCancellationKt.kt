package unnamed

import java.util.concurrent.Future

/**
 * Registers a [CancelFutureOnCancel] handler for [future] on this continuation.
 */
internal fun CancellableContinuation<*>.bindFutureCancel(future: Future<*>) {
    invokeOnCancellation(CancelFutureOnCancel(future))
}

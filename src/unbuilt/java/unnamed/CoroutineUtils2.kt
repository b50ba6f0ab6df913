/*
 * Starts coroutines through their context's interceptor; if starting throws, the exception goes to
 * the completion continuation and is then rethrown.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Resumes with a failure and then rethrows, which makes the Nothing return type hold.
 */
fun resumeWithException(continuation: Continuation<*>, exception: Throwable): Nothing {
    continuation.resumeWith(Result.failure(exception))
    throw exception
}

fun startCoroutine(
    continuation: Continuation<Unit>,
    completion: Continuation<*>
) = try {
    continuation.intercepted().resumeCancellableWith(Result.success(Unit))
} catch (e: Throwable) {
    resumeWithException(completion, e)
}

/**
 * The coroutine is created without interception and then intercepted, so the first resume is
 * dispatched; onCancellation is passed on to resumeCancellableWith.
 */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) = try {
    createCoroutineUnintercepted(receiver, completion).intercepted()
        .resumeCancellableWith(Result.success(Unit), onCancellation)
} catch (e: Throwable) {
    resumeWithException(completion, e)
}

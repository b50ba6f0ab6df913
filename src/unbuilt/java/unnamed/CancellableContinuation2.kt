/*
 * Declares a Continuation that can be cancelled, with cancellation handlers and internal methods
 * for resuming with a value, an exception or an undispatched value; the interface gives only
 * signatures, so behaviour comes from implementers.
 */
package unnamed

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * A [Continuation] that can be cancelled.
 */
@PublishedApi
internal interface CancellableContinuation2<in T>: Continuation<T> {
    @InternalCoroutinesApi
    fun tryResume(value: T, idempotent: Any? = null): Any?

    @InternalCoroutinesApi
    fun completeResume(token: Any)

    /**
     * The handler's cause is nullable, unlike the onCancellation callbacks taken by the resume
     * variants below.
     */
    fun invokeOnCancellation(onCancellation: (cause: Throwable?) -> Unit)

    fun cancel(cause: Throwable?): Boolean

    @InternalCoroutinesApi
    fun tryResumeWithOnCancellation(value: T, idempotent: Any?, onCancellation: ((cause: Throwable) -> Unit)?): Any?

    @InternalCoroutinesApi
    fun tryResumeWithException(exception: Throwable): Any?

    @ExperimentalCoroutinesApi
    fun CoroutineDispatcher.resumeUndispatched(value: T)

    @ExperimentalCoroutinesApi
    fun resumeWithOnCancellation(value: T, onCancellation: ((cause: Throwable) -> Unit)?)
}

/*
 * Combines a job with a channel. Sending, receiving, closing and iteration pass straight to the
 * wrapped channel. Cancelling the job cancels both the wrapped channel and the job itself with one
 * shared cancellation exception.
 */
package unnamed

import java.util.concurrent.CancellationException

/**
 * A job that is also a [Channel] and delegates the channel operations to [delegate].
 */
internal open class DelegatingChannel<E>(parentContext: CoroutineContext, val delegate: Channel<E>, initParentJob: Boolean, active: Boolean) :
    JobBase<Unit>(parentContext, initParentJob, active), Channel<E> {
    override fun onCancelled(cause: Throwable) {
        val cancellationException = toCancellationException(this, cause)
        delegate.cancel(cancellationException)
        cancelSelf(cancellationException)
    }

    override suspend fun send(element: E) = delegate.send(element)

    override fun trySend(element: E): ChannelResult<Unit> = delegate.trySend(element)

    override fun close(cause: Throwable?) = delegate.close(cause)

    /**
     * Returns early once cancelled, so repeated calls do not cancel the delegate again. A null
     * cause is replaced by a JobCancelledException that references this job.
     */
    final override fun cancel(cause: CancellationException?) {
        if (isCancelled) return
        onCancelled(cause ?: JobCancelledException(cancellationMessage(this), null, this))
    }

    override suspend fun receiveCatching(): ChannelResult<E> = delegate.receiveCatching()

    override fun iterator(): SuspendingIterator<E> = delegate.iterator()
}

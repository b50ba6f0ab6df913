package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * Returns a flow that collects this flow and, when the upstream throws, passes the exception
 * to [action] together with the downstream collector.
 *
 * Exceptions thrown by the downstream collector are rethrown and never passed to [action].
 */
fun <T> CollectableFlow<out T>.catchFlow(action: suspend (FlowCollector<T>, Throwable) -> Unit): CollectableFlow<T> =
    CatchFlow(this, action)

/**
 * Collects the receiver flow into [downstream] and catches the exception thrown by the upstream.
 * An exception thrown by the downstream is propagated.
 *
 * @param downstream the collector to emit values to.
 * @return the caught exception thrown from the upstream flow, or null if no exception was thrown.
 * @throws Throwable an exception thrown by the downstream.
 */
internal suspend fun <T> CollectableFlow<out T>.collectCatching(
    downstream: FlowCollector<T>
): Throwable? {
    // Filled in only by CatchingCollector when the downstream throws, so a non-null value marks
    // the downstream as the source.
    val downstreamError = Ref.ObjectRef<Throwable?>()
    try {
        collect(CatchingCollector(downstream, downstreamError))
        return null
    } catch (e: Throwable) {
        val caughtError = downstreamError.element
        // The downstream's own exception, or the cancellation of this coroutine's job, is rethrown
        // as is and never reported as an upstream failure.
        if (e.isSameCause(caughtError) || e.isCancelledBy(coroutineContext)) {
            throw e
        }
        // Nothing came from the downstream, so the exception is the upstream's: report it
        if (caughtError == null) return e
        // A cancellation carries the downstream exception, which is rethrown instead
        if (e is CancellationException) {
            caughtError.addSuppressed(e)
            throw caughtError
        }
        // When both sides failed, the upstream exception propagates and carries the downstream one
        // as suppressed.
        e.addSuppressed(caughtError)
        throw e
    }
}

/**
 * Checks if the job of [coroutineContext] is cancelled with this exception.
 */
@OptIn(InternalCoroutinesApi::class)
internal fun Throwable.isCancelledBy(coroutineContext: CoroutineContext): Boolean =
    coroutineContext[Job]
        ?.run { this.isCancelled && this@isCancelledBy.isSameCause(getCancellationException()) }
        ?: false

/**
 * Checks if [that] is not null and equal to this exception.
 */
internal fun Throwable.isSameCause(that: Throwable?) = that != null && that == this

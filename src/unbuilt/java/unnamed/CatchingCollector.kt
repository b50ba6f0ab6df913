package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that passes values to the downstream and records any exception it throws.
 *
 * @property outer the origin downstream to pass emitted values to.
 * @property result receives the exception thrown by [outer] before it is rethrown.
 */
internal class CatchingCollector<T>(
    private val outer: FlowCollector<T>,
    private val result: Ref.ObjectRef<Throwable?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        try {
            outer.emit(value)
        } catch (e: Throwable) {
            // Recorded before rethrowing so that collectCatching can tell this exception apart
            // from one thrown by the upstream.
            result.element = e
            throw e
        }
    }
}

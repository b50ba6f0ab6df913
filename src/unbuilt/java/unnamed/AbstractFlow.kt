/*
 * Base flow whose collect wraps the collector in a SafeCollector tied to the caller's coroutine
 * context, then calls produce.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.FlowPreview

@FlowPreview
public abstract class AbstractFlow<T : Any?> : CollectableFlow2<T> {
    public final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            produce(safeCollector)
        } finally {
            // Runs even if produce throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    public abstract suspend fun produce(collector: FlowCollector<T>)
}

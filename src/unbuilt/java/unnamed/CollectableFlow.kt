/*
 * Narrows Flow.collect to return Nothing, so an implementation's collect can never return
 * normally.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public interface CollectableFlow<T> : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>): Nothing
}

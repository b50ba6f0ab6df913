package unnamed

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that collects [upstream] and hands an exception thrown by it to [action].
 */
internal class CatchFlow<T>(
    private val upstream: CollectableFlow<out T>,
    private val action: suspend (FlowCollector<T>, Throwable) -> Unit
) : CollectableFlow<T> {
    override suspend fun collect(downstream: FlowCollector<T>) {
        // The action runs only for an upstream exception, because downstream exceptions are thrown
        // out of collectCatching first.
        upstream.collectCatching(downstream)?.also { action(downstream, it) }
    }
}

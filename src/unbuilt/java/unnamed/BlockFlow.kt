// SafeCollector is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

/**
 * Forwards emissions to [flow] and can run [block] on it through a safe collector.
 */
class BlockFlow<T>(
    @JvmField val flow: FlowCollector<T>,
    @JvmField val block: suspend FlowCollector<T>.() -> Unit
) : FlowCollector<T> {

    /**
     * Runs block against flow through a SafeCollector, then runs the block of a wrapped BlockFlow,
     * if any.
     */
    suspend fun runBlock() {
        val safeCollector = SafeCollector(flow, coroutineContext)
        try {
            safeCollector.block()
        } finally {
            // Released even when block throws.
            safeCollector.releaseIntercepted()
        }
        // a wrapped BlockFlow runs its own block next
        if (flow is BlockFlow<*>) flow.runBlock()
    }

    override suspend fun emit(value: T) = flow.emit(value)
}

/*
 * Merges several flows into one by collecting them all at once into a single producer channel, so
 * items from different sources interleave in arrival order rather than source order. Because it
 * extends ChannelFlow, operators such as buffer or flowOn can fuse into it through create,
 * changing context, capacity or overflow policy while keeping the same sources.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.SendingCollector
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@OptIn(InternalCoroutinesApi::class)
class ChannelFlowMerge<T>(
    private val flows: Iterable<Flow<T>>,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = Channel.BUFFERED,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    // Each flow is collected in its own coroutine, all sending into the same producer channel.
    override suspend fun collectTo(scope: ProducerScope<T>) {
        // One SendingCollector is shared by every child; it sends each value into the producer's
        // channel, which under the default SUSPEND policy makes a collector wait while the buffer
        // is full.
        val collector = SendingCollector(scope)
        for (flow in flows) {
            // The launched coroutines are children of the producer scope, so the merged channel
            // stays open until every source completes, and a failure in one cancels the rest.
            scope.launch {
                flow.collect(collector)
            }
        }
    }

    /**
     * Called during fusion; it rebuilds the merge with the same sources and the new settings.
     */
    override fun create(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): ChannelFlow<T> =
        ChannelFlowMerge(flows, context, capacity, onBufferOverflow)
}

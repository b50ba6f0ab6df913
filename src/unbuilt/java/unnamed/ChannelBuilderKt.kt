/*
 * Starts a producer coroutine that writes into a newly created channel and returns that coroutine
 * as the receiving side. produceChannel is a fixed-argument form: suspend on overflow, default
 * start and no completion handler. buildChannel lets the caller pick each of these.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel

@ExperimentalCoroutinesApi
fun <E> CoroutineScope.produceChannel(
    context: CoroutineContext,
    capacity: Int,
    @BuilderInference block: suspend ProducerScope<E>.() -> Unit
): ReceiveChannel<E> = buildChannel(context, capacity, BufferOverflow.SUSPEND, CoroutineStart.DEFAULT, null, block = block)
fun <E> CoroutineScope.buildChannel(
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onCompletion: ((Throwable?) -> Unit)? = null,
    @BuilderInference block: suspend ProducerScope<E>.() -> Unit,
): ReceiveChannel<E> {
    // With the default capacity of 0, this creates a rendezvous channel in which each send waits
    // for a receive.
    val channel = Channel<E>(capacity, onBufferOverflow)
    val newContext = newCoroutineContext(context)
    val coroutine = ProducerCoroutine(newContext, channel)
    // The completion handler is attached before the coroutine starts, so it is registered even if
    // the block finishes immediately.
    onCompletion?.let { coroutine.invokeOnCompletion(handler = it) }
    // The coroutine is passed as both the receiver and the completion of the block, so the block
    // runs inside its own ProducerScope.
    coroutine.start(start, coroutine, block)
    return coroutine
}

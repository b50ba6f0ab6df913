/*
 * Top-level extension and builder functions for the stream types. Each one forwards its arguments
 * unchanged to a helper object: FlowShare, FlowErrors, FlowChannels, FlowEmitters, FlowReduce,
 * FlowBuilders, FlowMerge or FlowTransform.
 */
package unnamed

import kotlin.experimental.ExperimentalTypeInference

/**
 * Exposes a mutable state stream through its read-only type.
 */
fun <T> MutableStateStream<T>.asStateStream(): StateStream<T> = FlowShare.asStateStream(this)

fun <T> MutableSharedStream<T>.asSharedStream(): SharedStream<T> = FlowShare.asSharedStream(this)

fun <T> DataFlow<T>.catchErrors(action: suspend DataCollector<T>.(Throwable) -> Unit): DataFlow<T> =
    FlowErrors.catchErrors(this, action)

/**
 * Returns whatever Throwable FlowErrors.catchImpl reports, or null.
 */
suspend fun <T> DataFlow<T>.catchImpl(collector: DataCollector<T>): Throwable? =
    FlowErrors.catchImpl(this, collector)

suspend fun <T> DataCollector<T>.emitAll(channel: ReceiveQueue<T>): Unit = FlowChannels.emitAll(this, channel)

fun DataCollector<*>.ensureActive(): Unit = FlowEmitters.ensureActive(this)

suspend fun <T> DataFlow<T>.first(predicate: suspend (T) -> Boolean): T = FlowReduce.first(this, predicate)

@OptIn(ExperimentalTypeInference::class)
fun <T> flow(@BuilderInference block: suspend DataCollector<T>.() -> Unit): DataFlow<T> = FlowBuilders.flow(block)

fun <T> merge(flows: Iterable<DataFlow<T>>): DataFlow<T> = FlowMerge.merge(flows)

/**
 * The vararg overload spreads the array into the helper's vararg parameter.
 */
fun <T> merge(vararg flows: DataFlow<T>): DataFlow<T> = FlowMerge.merge(*flows)

fun <T> DataFlow<T>.onEach(action: suspend (T) -> Unit): DataFlow<T> = FlowTransform.onEach(this, action)

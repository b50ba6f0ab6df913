package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** Suspend function object that emits a value into the given collector. */
@PublishedApi
internal object EmitFunction : suspend (FlowCollector<Any?>, Any?) -> Unit {
    /**
     * The object is stateless and forwards each value unchanged to collector.emit.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        collector.emit(value)
    }
}

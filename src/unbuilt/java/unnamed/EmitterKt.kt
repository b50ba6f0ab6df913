package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** Emit function of a collector, taking the collector and the value to emit. */
@JvmField
@PublishedApi
internal val EMITTER: suspend (FlowCollector<Any?>, Any?) -> Unit = EmitFunction

@PublishedApi
internal fun getEmitter(): suspend (FlowCollector<Any?>, Any?) -> Unit {
    // This returns the same shared EmitFunction instance on every call.
    return EMITTER
}

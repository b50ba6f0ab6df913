/*
 * Exception tied to the FlowCollector that raised it; owner is marked @Transient, so Java
 * serialization leaves it out.
 */
package unnamed

import java.util.concurrent.CancellationException

class AbortFlowException(
    @JvmField
    @Transient
    val owner: FlowCollector<*>
) : CancellationException("Flow was aborted, no more elements needed") {

    // Skips capturing the stack trace.
    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray<StackTraceElement>()
        return this
    }
}

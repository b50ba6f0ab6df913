@file:JvmName("cb")

package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Runs [block] in a new coroutine, blocks the calling thread until it completes
 * and returns its result.
 */
@Throws(InterruptedException::class)
fun <T> a(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend zj.() -> T
): T {
    // Passed on to the coroutine together with the event loop.
    val currentThread = Thread.currentThread()
    val contextInterceptor = context[ContinuationInterceptor]
    val eventLoop: hs?
    val newContext: CoroutineContext
    if (contextInterceptor == null) {
        // no interceptor given: the event loop from ld1 is added to the context
        eventLoop = ld1.b()
        newContext = h20.e(context + eventLoop)
    } else {
        // the given interceptor is used as event loop only when o0() holds
        eventLoop = (contextInterceptor as? hs)?.takeIf {
            it.o0()
        } ?: ld1.a()
        newContext = h20.e(context)
    }
    val coroutine = x8<T>(newContext, currentThread, eventLoop)
    coroutine.N0(dk.DEFAULT, coroutine, block)
    // Blocks this thread until the block finishes, then returns its result.
    return coroutine.O0()
}

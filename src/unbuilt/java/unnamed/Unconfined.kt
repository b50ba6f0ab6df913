/*
 * Dispatcher that never asks to dispatch, so blocks run in place; dispatch is accepted only when
 * the context holds a YieldContext.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

internal object Unconfined : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = false
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val yieldContext = context[YieldContext]
        if (yieldContext == null) {
            throw UnsupportedOperationException("Dispatchers.Unconfined.dispatch function can only be used by the yield function. " +
                    "If you wrap Unconfined dispatcher in your code, make sure you properly delegate " +
                    "isDispatchNeeded and dispatch calls.")
        }

        // The block is not run here; the yield context only records that the dispatcher was
        // unconfined.
        yieldContext.dispatcherWasUnconfined = true
    }

    override fun toString(): String = "Dispatchers.Unconfined"
}

/*
 * Builds the block's coroutine without interception, using this object as both receiver and
 * completion, and starts it only when onStart runs.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

class ScopedCoroutine<T : Any?>(
    parentContext: CoroutineContext,
    block: suspend ScopeProvider.() -> T
) : em<T>(parentContext, false) {

    val continuation: Continuation<Unit> = block.createCoroutineUnintercepted(
        receiver = this,
        completion = this
    )

    override fun onStart() {
        CoroutineUtils2.startCoroutine(continuation, this)
    }
}

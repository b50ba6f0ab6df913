/*
 * Holds a coroutine built from block that is not yet running; v0 passes that continuation and this
 * object to nc.b.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

/** 惰性协程：启动时才开始执行 block。 */
class u90(
    parentContext: CoroutineContext,
    block: suspend zj.() -> Unit,
) : h81(parentContext, false) {

    /**
     * createCoroutineUnintercepted only creates the coroutine; this object is both the block's
     * receiver and its completion.
     */
    @JvmField
    val continuation: Continuation<Unit> = block.createCoroutineUnintercepted(this, this)

    override fun v0() {
        nc.b(continuation, this)
    }
}

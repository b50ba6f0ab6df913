/*
 * A coroutine dispatcher that hands each block to zl.i.e0, together with ec1.g and false.
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

object MainDispatcher : CoroutineDispatcher() {
    override fun dispatch(
        context: CoroutineContext,
        block: Runnable,
    ) {
        zl.i.e0(block, ec1.g, false)
    }
}

/*
 * Exposes a fixed CoroutineContext as a ScopeProvider; toString reads CoroutineScope.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

class ContextScope(override val context: CoroutineContext) : ScopeProvider {

    override fun toString(): String = "CoroutineScope(coroutineContext=$context)"
}

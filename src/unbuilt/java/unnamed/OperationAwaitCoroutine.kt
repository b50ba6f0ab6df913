/*
 * Cancels a pending operation and suspends until that deferred has fully finished, so its cleanup
 * has run before the caller goes on.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

private suspend fun CoroutineScope.cancelOperation(operation: Deferred<OperationResult>) {
    operation.cancelAndJoin()
}

/*
 * Wraps a cause in a RuntimeException with a message, keeping the cause chained.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi

@InternalCoroutinesApi
class ChainedRuntimeException(message: String, cause: Throwable) : RuntimeException(message, cause)

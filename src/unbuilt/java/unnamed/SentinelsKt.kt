/*
 * Holds two marker objects and unwraps an OperationWrapper to its delegate, else casts to
 * Operation.
 */
package unnamed

import kotlin.PublishedApi

internal val CONDITION_FALSE: Any = Symbol("CONDITION_FALSE")

internal val LIST_EMPTY: Any = Symbol("LIST_EMPTY")

@PublishedApi
internal inline fun Any.unwrap(): Operation = (this as? OperationWrapper)?.delegate ?: this as Operation

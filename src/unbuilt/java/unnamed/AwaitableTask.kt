/*
 * Suspending task whose execute awaits awaitResume and casts its result unchecked to T.
 */
package unnamed

internal open class AwaitableTask<T>(
    parentContext: CoroutineContext,
    active: Boolean
) : DispatchedTask<T>(parentContext, true, active), SuspendableTask<T> {
    @Suppress("UNCHECKED_CAST")
    suspend override fun execute(): T = awaitResume() as T
}

/*
 * Declares a Disposable contract with a cancellation-cause callback returning a Boolean and a
 * nullable parent Job; the ERROR deprecation makes any use fail compilation.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

@Deprecated(
    "This is internal API and may be removed in the future releases",
    level = DeprecationLevel.ERROR
)
@InternalCoroutinesApi
public interface ChildJob : Disposable {
    @InternalCoroutinesApi
    public fun childCancelled(cause: Throwable): Boolean

    public val parent: Job?
}

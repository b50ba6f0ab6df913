/*
 * Declares an internal callback that receives a CancellableJob through onCommand;
 * DeprecationLevel.ERROR makes any reference to it fail compilation.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi

@Deprecated(
    level = DeprecationLevel.ERROR,
    message = "This is internal API and may be removed in the future releases"
)
@InternalCoroutinesApi
interface CommandSink : z60 {
    @InternalCoroutinesApi
    fun onCommand(job: CancellableJob)
}

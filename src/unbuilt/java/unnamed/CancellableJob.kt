/*
 * Internal Job extension exposing a cancellation exception; any Kotlin use of it fails to compile
 * because of the ERROR deprecation level.
 */
package unnamed

import java.util.concurrent.CancellationException

import kotlinx.coroutines.InternalCoroutinesApi

@Deprecated(level = DeprecationLevel.ERROR, message = "This is internal API and may be removed in the future releases")
@InternalCoroutinesApi
internal interface CancellableJob : Job {
    @get:InternalCoroutinesApi
    val cancellationException: CancellationException
}

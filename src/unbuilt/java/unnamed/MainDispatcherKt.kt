/*
 * Turns failures in creating the Main dispatcher into a FailedMainDispatcher placeholder while
 * DEBUG is true, and lets callers test for that placeholder through immediate.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi

private val DEBUG = true

internal fun createException(cause: Throwable? = null, errorHint: String? = null): FailedMainDispatcher {
    if (DEBUG) {
        return FailedMainDispatcher(cause, errorHint)
    } else {
        // Reached only when DEBUG is false: rethrows the cause, or throws the missing-module error
        // when there is none.
        cause?.let { throw it }
        missingMainDispatcher()
    }
}

@InternalCoroutinesApi
public val MainCoroutineDispatcher.isFailed: Boolean
    get() = immediate is FailedMainDispatcher

internal fun missingMainDispatcher(): Nothing =
    throw IllegalStateException(
        "Module with the Main dispatcher is missing. " +
        "Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' " +
        "and ensure it has the same version as 'kotlinx-coroutines-core'"
    )

@Suppress("RedundantVisibilityModifier")
@InternalCoroutinesApi
public fun MainDispatcherFactory.tryCreateDispatcher(factories: List<MainDispatcherFactory>): MainCoroutineDispatcher {
    return try {
        createDispatcher(factories)
    } catch (t: Throwable) {
        // Any Throwable from createDispatcher is caught and handed with hintOnError() to
        // createException.
        createException(t, hintOnError())
    }
}

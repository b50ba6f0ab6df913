package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * Continuation with a [context] that is resumed with a [Result] of type `T`.
 */
@SinceKotlin("1.3")
public interface Continuation<in T> {
    public val context: CoroutineContext

    /**
     * The Result carries either the value or the exception to resume with.
     */
    public fun resumeWith(result: Result<T>)
}

package unnamed

import kotlin.SinceKotlin

/** Returns [completion] unchanged. */
@SinceKotlin("1.3")
public fun <T> wrapCompletion(completion: CoroutineFrame<T>): CoroutineFrame<T> {
    // Returns the same instance, so callers keep the original frame identity.
    return completion
}

/** Does nothing with [frame]. */
@SinceKotlin("1.3")
public fun markSuspended(frame: CoroutineFrame<*>) {
}

/** Does nothing with [frame]. */
@SinceKotlin("1.3")
public fun markResumed(frame: CoroutineFrame<*>) {
}

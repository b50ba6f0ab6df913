package unnamed

import kotlin.coroutines.RestrictsSuspension

/**
 * Scope that hands out values through [emit]; suspending lambdas with this receiver
 * may only suspend through its own members and extensions.
 */
@SinceKotlin("1.3")
@RestrictsSuspension
public abstract class RestrictedCollector<T> {

    /**
     * Hands out a [value].
     */
    public abstract suspend fun emit(value: T)
}

package unnamed

/**
 * Timeout blocks receive an implementation of this as their first argument.
 */
internal interface ScopeProvider {

    fun getScope(): CoroutineContext
}

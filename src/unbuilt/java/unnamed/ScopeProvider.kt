/*
 * Supplies a CoroutineContext through getScope; timeout blocks take one as their first argument.
 */
package unnamed

interface ScopeProvider {

    fun getScope(): CoroutineContext
}

/*
 * Key for a sub-element type that follows any chain of ElementKey bases to the topmost base key.
 * isSubKey matches either this key or that topmost key, and tryCast applies the supplied cast,
 * giving null when the element does not fit.
 */
package unnamed

@ExperimentalStdlibApi
@SinceKotlin("1.3")
internal abstract class ElementKey<B : ExecutionContext.Element, E : B>(
    baseKey: ExecutionContext.Key<B>,
    private val safeCast: (ExecutionContext.Element) -> E?
) : ExecutionContext.Key<E> {
    private val topmostKey: ExecutionContext.Key<*> =
        if (baseKey is ElementKey<*, *>) baseKey.topmostKey else baseKey

    fun tryCast(element: ExecutionContext.Element): E? = safeCast(element)

    fun isSubKey(key: ExecutionContext.Key<*>): Boolean = key === this || topmostKey === key
}

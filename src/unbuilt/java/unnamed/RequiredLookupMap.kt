/*
 * Map that adds getRequired, a lookup whose result type is non-null.
 */
package unnamed

internal interface RequiredLookupMap<K : Any, V : Any> : Map<K, V> {
    fun getRequired(key: K): V
}

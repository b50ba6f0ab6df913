/*
 * A base for entry sets that sends contains and remove to the abstract containsEntry and
 * removeMapEntry; the final overrides keep subclasses from changing that routing.
 */
package unnamed

internal abstract class AbstractEntrySet<E : Map.Entry<K, V>, K, V> : SizedAbstractSet<E>() {

    final override fun contains(element: @UnsafeVariance E): Boolean = containsEntry(element)

    final override fun remove(element: @UnsafeVariance E): Boolean = removeMapEntry(element)

    /**
     * Checks this collection for the specified [element].
     */
    abstract fun containsEntry(element: Map.Entry<K, V>): Boolean

    abstract fun removeMapEntry(element: Map.Entry<*, *>): Boolean
}

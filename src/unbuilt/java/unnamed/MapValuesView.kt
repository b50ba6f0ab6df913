/*
 * Presents the values of a backing ue0 map as a mutable collection. Size, clearing, lookup,
 * iteration and removal go to the backing map, and adding always throws.
 */
package unnamed

class MapValuesView<V>(
    @JvmField val backing: ue0<*, V>
) : AbstractMutableCollection<V>() {
    override val size: Int get() = backing.size
    override fun add(element: V): Boolean = throw UnsupportedOperationException()
    override fun addAll(elements: Collection<V>): Boolean = throw UnsupportedOperationException()
    override fun clear() = backing.clear()
    override fun contains(element: V): Boolean = backing.containsValue(element)
    override fun isEmpty(): Boolean = backing.isEmpty()
    override fun iterator(): MutableIterator<V> = backing.M()
    override fun remove(element: V): Boolean = backing.L(element)
    /**
     * backing.k() is called before the inherited bulk removal, which works through iterator().
     */
    override fun removeAll(elements: Collection<V>): Boolean {
        backing.k()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<V>): Boolean {
        backing.k()
        return super.retainAll(elements)
    }
}

/*
 * Presents the entries of a BackingMap as a mutable set and forwards size, lookup, removal,
 * clearing and iteration to the map. Adding entries is rejected with
 * UnsupportedOperationException.
 */
package unnamed

internal class MapEntryView<K, V>(
    private val backing: BackingMap<K, V>
) : AbstractEntrySet<MutableMap.MutableEntry<K, V>, K, V>() {

    /**
     * Size is read from the map on every call, so the view reflects later changes to the map.
     */
    override fun computeSize(): Int {
        return backing.size
    }

    override fun add(element: MutableMap.MutableEntry<K, V>): Boolean {
        throw UnsupportedOperationException()
    }

    override fun addAll(elements: Collection<MutableMap.MutableEntry<K, V>>): Boolean {
        throw UnsupportedOperationException()
    }

    override fun clear() {
        backing.clear()
    }

    override fun containsAll(elements: Collection<MutableMap.MutableEntry<K, V>>): Boolean {
        return backing.containsAll(elements)
    }

    override fun containsMapEntry(element: Map.Entry<K, V>): Boolean {
        return backing.containsMapEntry(element)
    }

    override fun isEmpty(): Boolean {
        return backing.isEmpty()
    }

    override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> {
        return backing.entryIterator()
    }

    override fun removeAll(elements: Collection<MutableMap.MutableEntry<K, V>>): Boolean {
        // backing.ensureMutable() runs before the inherited bulk removal, as it also does in
        // retainAll.
        backing.ensureMutable()
        return super.removeAll(elements)
    }

    override fun removeMapEntry(element: Map.Entry<K, V>): Boolean {
        return backing.removeMapEntry(element)
    }

    override fun retainAll(elements: Collection<MutableMap.MutableEntry<K, V>>): Boolean {
        backing.ensureMutable()
        return super.retainAll(elements)
    }
}

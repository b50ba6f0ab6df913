/*
 * A mutable set whose elements are stored as keys of a BuildableMap; calling build() marks the map
 * as built, after which the set may be serialized. Single-element operations go straight to the
 * map. Bulk add, remove and retain call checkMutable once before running the inherited loop.
 */
package unnamed

import java.io.NotSerializableException
import java.io.Serializable

internal class BuildableSet<E>(private val backing: BuildableMap<E, *>) : MutableSetBase<E>(), Serializable {
    /**
     * Creates a new empty [BuildableSet].
     */
    constructor() : this(BuildableMap<E, Nothing>())

    /**
     * Creates a new empty [BuildableSet] with the specified [initialCapacity].
     */
    constructor(initialCapacity: Int) : this(BuildableMap<E, Nothing>(initialCapacity))

    @Throws(NotSerializableException::class)
    private fun writeReplace(): Any {
        // Serialization is refused until build() has run, and a SerializationProxy is written in
        // place of this object.
        if (!backing.isBuilt()) throw NotSerializableException("The set cannot be serialized while it is being built.")
        return SerializationProxy(this, 1)
    }

    override fun computeSize(): Int = backing.size

    /**
     * Reports a change only when addKey returns a non-negative value; remove below uses the same
     * rule with removeKey.
     */
    override fun add(element: E): Boolean = backing.addKey(element) >= 0

    override fun addAll(elements: Collection<E>): Boolean {
        // The mutability check runs once before the inherited loop, which then calls add for each
        // element.
        backing.checkMutable()
        return super.addAll(elements)
    }

    /**
     * Marks the set as built and returns it.
     */
    fun build(): Set<E> {
        backing.build()
        return this
    }

    override fun clear() = backing.clear()

    override fun contains(element: E): Boolean = backing.containsKey(element)

    override fun isEmpty(): Boolean = backing.isEmpty()

    override fun iterator(): MutableIterator<E> = backing.keysIterator()

    override fun remove(element: E): Boolean = backing.removeKey(element) >= 0

    override fun removeAll(elements: Collection<E>): Boolean {
        backing.checkMutable()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        backing.checkMutable()
        return super.retainAll(elements)
    }

}

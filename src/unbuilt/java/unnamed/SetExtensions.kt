package unnamed

/**
 * Provides Set minus and plus operators that build new LinkedHashSet results, keeping the
 * receiver's iteration order followed by any added elements. minus works on the collection
 * returned by ArrayCollections.b, filtering by membership when that collection is a Set and using
 * removeAll otherwise. Both plus overloads presize their result before copying into it.
 */
open class SetExtensions : SetFactory() {
    companion object {
        @JvmStatic
        operator fun <T> Set<T>.minus(elements: Iterable<T>): Set<T> {
            val other = ArrayCollections.b(elements, this)
            // With nothing to remove, the result comes from CollectionUtils.r0 and the filtering
            // below is skipped.
            if (other.isEmpty()) return CollectionUtils.r0(this)
            // With a Set, the loop does one membership check per receiver element; otherwise the
            // receiver is copied and removeAll deletes matches.
            if (other is Set<*>) {
                val result = LinkedHashSet<T>()
                for (element in this) {
                    if (element !in other) result += element
                }
                return result
            } else {
                val result = LinkedHashSet(this)
                result.removeAll(other)
                return result
            }
        }

        @JvmStatic
        operator fun <T> Set<T>.plus(elements: Iterable<T>): Set<T> {
            val elementsSize = wf.r(elements)
            // Capacity hint: e.g. 3 receiver elements plus a reported size of 4 give 7, and with
            // no reported size 3 gives 6.
            val expectedSize = when {
                elementsSize != null -> this.size + elementsSize.toInt()
                else -> this.size * 2
            }
            return LinkedHashSet<T>(bf0.e(expectedSize)).also {
                // Receiver elements go in first, so they keep their positions even if elements
                // repeats them.
                it += this
                ag.v(it, elements)
            }
        }

        /**
         * Adding an element that is already present leaves the set's size and order unchanged.
         */
        @JvmStatic
        operator fun <T> Set<T>.plus(element: T): Set<T> =
            LinkedHashSet<T>(bf0.e(this.size + 1)).also {
                it += this
                it += element
            }
    }
}

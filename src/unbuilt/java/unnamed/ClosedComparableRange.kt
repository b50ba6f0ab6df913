package unnamed

/**
 * Represents a closed range of values.
 *
 * @param T the type of the values within this range. Must be comparable.
 */
@SinceKotlin("1.1")
interface ClosedComparableRange<T : Comparable<T>> : ClosedRangeBounds<T> {
    fun lessThanOrEqual(a: T, b: T): Boolean
    /**
     * Empty when start is not lessThanOrEqual endInclusive, e.g. start 5, end 3.
     */
    override fun isEmpty(): Boolean = !lessThanOrEqual(start, endInclusive)
}

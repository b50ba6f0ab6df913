/*
 * Read-only bounds of a closed range over a covariant Comparable element type.
 */
package unnamed

interface ClosedRangeBounds<out T : Comparable<@kotlin.UnsafeVariance T>> {
    val start: T
    val endInclusive: T
    fun isEmpty(): Boolean
}

/*
 * Models a Long arithmetic progression from first to last by a non-zero step, iterated through
 * LongProgressionIterator; last comes from getProgressionLastElement.
 */
package unnamed

public open class LongProgression
public constructor(start: Long, endInclusive: Long, step: Long) : Iterable<Long> {
    init {
        if (step == 0L) throw IllegalArgumentException("Step must be non-zero.")
        // Long.MIN_VALUE is rejected because toString negates a negative step, and negating it
        // overflows.
        if (step == Long.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.")
    }

    public val first: Long = start

    public val last: Long = getProgressionLastElement(start, endInclusive, step)

    public val step: Long = step

    override fun iterator(): LongIterator = LongProgressionIterator(first, last, step)

    // Example: first 5, last 1, step 1 is empty, while the same bounds with step -1 are not.
    public open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    override fun equals(other: Any?): Boolean =
        other is LongProgression && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last && step == other.step)

    // All empty progressions hash to -1, consistent with equals treating any two empty ones as
    // equal.
    override fun hashCode(): Int = if (isEmpty()) -1 else (31 * (
            (first xor (first ushr 32)) * 31 + (last xor (last ushr 32))
    ) + (step xor (step ushr 32))).toInt()

    override fun toString(): String = if (step > 0) "$first..$last step $step" else "$first downTo $last step ${-step}"

    public companion object {
    }
}

/*
 * Iterates ints from first toward last by step, in either direction.
 */
package unnamed

private class IntRangeIterator(first: Int, last: Int, val step: Int) : IntIterator() {
    private val last = last
    /**
     * A step that points away from last gives an empty range, e.g. first 5, last 1, step 1.
     */
    private var hasRemaining = if (step > 0) first <= last else first >= last
    private var next = if (hasRemaining) first else last

    override fun hasNext(): Boolean = hasRemaining

    override fun nextInt(): Int {
        val value = next
        // Reaching last ends iteration: it is returned once, and any call after that throws.
        if (value == last) {
            if (!hasRemaining) throw NoSuchElementException()
            hasRemaining = false
        } else {
            next += step
        }
        return value
    }
}

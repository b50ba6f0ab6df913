/*
 * Yields at most count elements of the wrapped source, lazily; each iterator call starts a fresh
 * TakeIterator over a new inner iterator.
 */
package unnamed

public class TakeSequence<T>(sequence: SequenceSource<T>, private val count: Int) : SequenceSource<T>,
    IndexedFlow<T> {

    private val sequence: SequenceSource<T> = sequence

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun take(n: Int): SequenceSource<T> {
        // Taking at least count changes nothing, so this instance is reused.
        if (n >= count) return this
        return TakeSequence(sequence, n)
    }

    override fun iterator(): Iterator<T> = TakeIterator()

    private inner class TakeIterator : Iterator<T> {
        var left = count
        val iterator = sequence.iterator()

        override fun hasNext(): Boolean {
            return left > 0 && iterator.hasNext()
        }

        override fun next(): T {
            if (left == 0) throw NoSuchElementException()
            left--
            return iterator.next()
        }
    }
}

package unnamed

/**
 * Empty sequence: its iterator yields no elements and slicing returns the sequence itself.
 */
internal object EmptySequence : SequenceSource<Nothing>, IndexedFlow<Nothing> {
    /**
     * Returns itself for any n, including negative values, never throwing.
     */
    override fun sliceFrom(n: Int) = EmptySequence

    override fun iterator(): Iterator<Nothing> = EmptyIterator
}

/*
 * Sequence source that can also produce another source through sliceFrom(n).
 */
package unnamed

internal interface IndexedFlow<T> : SequenceSource<T> {
    fun sliceFrom(n: Int): SequenceSource<T>
}

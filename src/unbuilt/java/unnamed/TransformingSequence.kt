/*
 * Applies transformer lazily, one element at a time as it is iterated. flatMap hands the untouched
 * source and the transformer to FlatteningSequence.
 */
package unnamed

internal class TransformingSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {
    /**
     * Each call starts a fresh pass over the source sequence.
     */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        private val iterator = sequence.iterator()
        
        override fun hasNext() = iterator.hasNext()
        
        override fun next() = transformer(iterator.next())
    }
    
    fun <E> flatMap(iterator: (R) -> Iterator<E>): Sequence<E> {
        return FlatteningSequence(sequence, transformer, iterator)
    }
}

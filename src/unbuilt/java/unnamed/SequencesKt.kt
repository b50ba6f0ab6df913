package unnamed

/**
 * Creates a sequence that returns values from this iterator.
 *
 * The returned sequence is effectively constrained to be iterated only once.
 */
public fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

/**
 * Returns a sequence that can be iterated only once, or this sequence if it already is one.
 */
public fun <T> Sequence<T>.constrainOnce(): Sequence<T> = if (this is OnceSequence) this else OnceSequence(this)

/**
 * Returns an empty sequence.
 */
@Suppress("UNCHECKED_CAST")
public fun <T> emptySequence(): Sequence<T> = EmptySequence

/**
 * Returns a sequence of all elements of the iterators that [iterator] returns
 * for each element of the original sequence.
 */
public fun <T, R> Sequence<T>.flatMap(iterator: (T) -> Iterator<R>): Sequence<R> = when (this) {
    is TransformingSequence<*> -> (this as TransformingSequence<*>).flatMap(iterator)
    else -> FlatMapSequence(this, { it }, iterator)
}

/**
 * Flattens the given sequence of sequence into a sequence containing
 * all elements from all sequences in the source sequence.
 */
public fun <T> Sequence<Sequence<T>>.flatten(): Sequence<T> = this.flatMap { it.iterator() }

/**
 * Returns an empty sequence if [elements] is empty, otherwise a sequence of the [elements].
 */
public fun <T : Any> sequenceOf(vararg elements: T): Sequence<T> =
    if (elements.isEmpty()) emptySequence() else elements.asSequence()

/*
 * A single-method interface supplying an iterator, so lambdas can serve in for loops.
 */
package unnamed

fun interface SequenceSource<out T> {
    operator fun iterator(): Iterator<T>
}

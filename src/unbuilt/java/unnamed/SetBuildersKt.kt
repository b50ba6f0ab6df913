@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.util.Collections
import kotlin.collections.builders.SetBuilder

/**
 * Returns a new [MutableSet] with ability to be converted to a _kotlin_ read-only [Set] instance after mutations are applied.
 */
@PublishedApi
@SinceKotlin("1.3")
internal fun <E : Any> createBuilder(): MutableSet<E> = SetBuilder()

/**
 * Returns a new [MutableSet] with ability to be converted to a _kotlin_ read-only [Set] instance after mutations are applied.
 */
@PublishedApi
@SinceKotlin("1.3")
internal fun <E : Any> createBuilder(capacity: Int): MutableSet<E> = SetBuilder(capacity)

/**
 * Converts a set created by [createBuilder] into a read-only [Set].
 */
@PublishedApi
@SinceKotlin("1.3")
internal fun <E : Any> build(builder: MutableSet<E>): Set<E> = (builder as SetBuilder<E>).build()

/**
 * Returns an immutable set containing only the given [element].
 */
@Suppress("NOTHING_TO_INLINE")
public inline fun <T> singletonSet(element: T): Set<T> {
    // Collections.singleton gives a fixed one-element set; mutating it throws
    // UnsupportedOperationException, and a null element is allowed.
    return Collections.singleton(element)
}

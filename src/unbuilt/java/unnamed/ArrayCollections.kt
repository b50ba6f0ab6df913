package unnamed

/**
 * Returns the elements of this array as a [Collection], copied when
 * [RuntimeFlags.copyEnabled] is set and wrapped otherwise.
 */
public fun <T> Array<T>.asCollection(): Collection<T> =
        if (RuntimeFlags.copyEnabled) copyElements() else wrapElements()

/**
 * Returns this iterable as a [Collection].
 *
 * Sets are returned as they are. Other collections are returned as they are
 * unless [source] is not a collection or has at least two elements and
 * [shouldCopy] holds, in which case they are copied. Any other iterable is
 * converted into a new collection.
 */
internal fun <T> Iterable<T>.collectionOrCopy(source: Iterable<T>): Collection<T> =
    if (this is Set || (this is Collection && source is Collection && source.size < 2)) {
        // A set, or a collection whose source holds fewer than two elements, is returned uncopied.
        this as Collection
    } else if (this !is Collection) {
        // A non-collection is always materialized into a new collection; the flag only picks which
        // helper does it.
        if (!RuntimeFlags.copyEnabled) collectAll() else copyAll()
    } else if (!shouldCopy()) {
        // Copies only when the flag is on, size exceeds two and this is an ArrayList.
        this
    } else {
        copyAll()
    }

/** Whether this collection is an [ArrayList] with more than two elements and copying is enabled. */
internal fun <T> Collection<T>.shouldCopy(): Boolean =
    RuntimeFlags.copyEnabled && this.size > 2 && this is ArrayList

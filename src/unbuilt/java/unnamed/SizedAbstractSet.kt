/*
 * An AbstractSet whose size is recomputed through computeSize on every read.
 */
package unnamed

import java.util.AbstractSet

@SinceKotlin("1.1")
public abstract class SizedAbstractSet<E> protected constructor() : AbstractSet<E>(), MutableSet<E> {
    final override val size: Int
        get() = computeSize()

    abstract fun computeSize(): Int
}

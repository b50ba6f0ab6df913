/*
 * Abstract collection whose size, which subclasses cannot override, is recomputed by computeSize
 * on every read.
 */
package unnamed

import java.util.AbstractCollection
import kotlin.SinceKotlin

@SinceKotlin("1.1")
public abstract class SizedCollection<E> : AbstractCollection<E>(), t70 {
    abstract fun computeSize(): Int

    override public final val size: Int get() = computeSize()
}

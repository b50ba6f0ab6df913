/*
 * Pairs a failure cause with an atomic handled flag; makeHandled returns true only for the first
 * caller that moves the flag from 0 to 1.
 */
package unnamed

import kotlinx.atomicfu.atomic
import kotlin.jvm.JvmField

internal open class CompletedExceptionally(
    @JvmField public val cause: Throwable,
    handled: Boolean = false
) {
    private val _handled = atomic(if (handled) 1 else 0)
    public fun makeHandled(): Boolean = _handled.compareAndSet(0, 1)
    public val isHandled: Boolean get() = _handled.value != 0
    override fun toString(): String = "${this.simpleClassName}[${cause}]"
}

/*
 * Wraps a value as an empty marker that shows it in toString.
 */
package unnamed

import kotlin.jvm.JvmField

internal class Empty(@JvmField val locked: Any) {
    override fun toString(): String = "Empty[$locked]"
}

/*
 * Wraps a symbol name; its string form is that name in angle brackets.
 */
package unnamed

import kotlin.jvm.JvmField

internal class SymbolTag(@JvmField val symbol: String) {
    override fun toString(): String = "<$symbol>"
}

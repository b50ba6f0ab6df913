/*
 * Serializable holder of three values, printed as a parenthesised tuple.
 */
package unnamed

import java.io.Serializable

data class TripleValue<A, B, C>(
    val first: A,
    val second: B,
    val third: C,
) : Serializable {
    override fun toString(): String = "($first, $second, $third)"
}

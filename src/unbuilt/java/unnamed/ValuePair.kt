package unnamed

import java.io.Serializable

/**
 * Describes a tuple of two values.
 *
 * @param A type of the first value.
 * @param B type of the second value.
 * @property first First value.
 * @property second Second value.
 * @constructor Creates a new instance of ValuePair.
 */
public data class ValuePair<out A, out B>(
        val first: A,
        val second: B
) : Serializable {

    /**
     * Returns string representation of the [ValuePair] including its [first] and [second] values.
     */
    override fun toString(): String = "($first, $second)"
}

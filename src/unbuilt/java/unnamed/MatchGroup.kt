/*
 * Pairs a matched string with the IntRange it is recorded against.
 */
package unnamed

data class MatchGroup(
    val value: String,
    val range: IntRange,
)

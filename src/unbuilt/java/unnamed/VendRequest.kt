/*
 * Carries a single channel string, the only value this request holds.
 */
package unnamed

data class VendRequest(
    val channel: String
)

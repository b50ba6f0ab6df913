/*
 * Pairs a subsidiary index with a local channel; toString prints the Dw105Channel label.
 */
package unnamed

data class ChannelAddress(
    val subsidiary: Int,
    val localChannel: Int,
) {
    override fun toString(): String = "Dw105Channel(subsidiary=$subsidiary, localChannel=$localChannel)"
}

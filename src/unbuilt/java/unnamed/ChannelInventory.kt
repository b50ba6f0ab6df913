/*
 * Pairs a channel identifier with its stock quantity as an immutable value.
 */
package unnamed

data class ChannelInventory(
    /**
     * 货道号。
     */
    val channel: String,
    /**
     * 库存数量。
     */
    val quantity: Int
)

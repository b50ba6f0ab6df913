/*
 * Checks a batch of pickup dispatch items and throws IllegalArgumentException at the first item
 * with a blank or repeated id, an unusable or repeated channel number, or a non-positive quantity;
 * an empty list passes.
 */
package unnamed

import vi.com.temon.model.bean.MaterialPickupDispatchItem

internal object DispatchItemValidator {
    fun normalizeChannelNo(channelNo: String): String? {
        // Trims, parses to a positive integer and converts back, so " 07 " gives "7" while "0",
        // "-3" or "abc" give null.
        return channelNo.trim().toIntOrNull()?.takeIf { it > 0 }?.toString()
    }

    fun quantityOf(item: MaterialPickupDispatchItem, opened: Boolean): Int {
        return if (opened) item.quantity else 0
    }

    fun validate(items: List<MaterialPickupDispatchItem>) {
        val dispatchItemIds = HashSet<String?>()
        val normalizedChannels = HashSet<String>()
        for (item in items) {
            require(item.dispatchItemId.isNotBlank()) { "dispatchItemId为空" }
            require(dispatchItemIds.add(item.dispatchItemId)) { "dispatchItemId重复" }
            val channelNo = normalizeChannelNo(item.channelNo) ?: throw IllegalArgumentException("channelNo无效")
            // Compared after normalizing, so "07" and "7" count as the same channel.
            require(normalizedChannels.add(channelNo)) { "channelNo重复" }
            require(item.quantity > 0) { "quantity无效" }
        }
    }
}

/*
 * One dispatched line: which material, from which inventory record and channel, and how many.
 */
package vi.com.temon.model.bean

data class MaterialPickupDispatchItem(
    val dispatchItemId: String = "",
    val detailId: Long = 0L,
    val materialNo: String = "",
    val materialName: String = "",
    val inventoryId: Long = 0L,
    val channelNo: String = "",
    val quantity: Int = 0
)

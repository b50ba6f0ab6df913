/*
 * Immutable record of an accepted material pickup; every field has a default, so partial data
 * still constructs.
 */
package vi.com.temon.model.bean

data class MaterialPickupAccepted(
    val orderId: Long = 0L,
    val orderNo: String = "",
    val requestId: String = "",
    val imei: String = "",
    val expiresAt: String? = null,
    val items: List<MaterialPickupDispatchItem> = emptyList()
)

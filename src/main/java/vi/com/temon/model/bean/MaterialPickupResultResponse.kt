/*
 * Reply to a pickup result: order identifiers, status, success and uncollected counts, and a
 * duplicate flag, each with a default.
 */
package vi.com.temon.model.bean

data class MaterialPickupResultResponse(
    val orderId: Long = 0,
    val orderNo: String = "",
    val status: Int = 0,
    val successQuantity: Int = 0,
    val uncollectedQuantity: Int = 0,
    val duplicate: Boolean = false
)

/*
 * Reports per-item pickup outcomes for one request and order, with a result time.
 */
package vi.com.temon.model.bean

data class MaterialPickupResultBusiness(
    val requestId: String,
    val orderNo: String,
    val resultTime: Long,
    val items: List<MaterialPickupResultItem>
)

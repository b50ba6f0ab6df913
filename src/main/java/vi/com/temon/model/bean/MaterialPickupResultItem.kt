/*
 * Outcome for one dispatched item: quantity succeeded and an optional failure reason.
 */
package vi.com.temon.model.bean

data class MaterialPickupResultItem(
    val dispatchItemId: String,
    val successQuantity: Int,
    val failureReason: String? = null
)

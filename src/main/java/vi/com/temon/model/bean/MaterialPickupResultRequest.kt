/*
 * Bundles one signed pickup result report: imei, timestamp, nonce, secret version and sign, plus
 * the order number, result time and items.
 */
package vi.com.temon.model.bean

data class MaterialPickupResultRequest(
    val imei: String,
    val timestamp: Long,
    val nonce: String,
    val secretVersion: Int,
    val sign: String,
    val requestId: String,
    val orderNo: String,
    val resultTime: Long,
    val items: List<MaterialPickupResultItem>
)

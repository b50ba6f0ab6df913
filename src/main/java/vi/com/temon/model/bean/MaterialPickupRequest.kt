/*
 * Pickup code request carrying imei, timestamp, nonce, secret version and signature.
 */
package vi.com.temon.model.bean

data class MaterialPickupRequest(
    val imei: String,
    val timestamp: Long,
    val nonce: String,
    val secretVersion: Int,
    val sign: String,
    val pickupCode: String
)

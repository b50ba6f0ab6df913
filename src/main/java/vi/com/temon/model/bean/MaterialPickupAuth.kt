/*
 * Immutable imei, timestamp, nonce and secret-version values; every field must be supplied.
 */
package vi.com.temon.model.bean

data class MaterialPickupAuth(
    val imei: String,
    val timestamp: Long,
    val nonce: String,
    val secretVersion: Int
)

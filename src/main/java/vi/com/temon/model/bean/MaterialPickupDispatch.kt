/*
 * Describes one pickup dispatch; every property defaults to null, zero or an empty list when
 * absent.
 */
package vi.com.temon.model.bean

data class MaterialPickupDispatch(
    val cmd: String? = null,
    val requestId: String? = null,
    val orderNo: String? = null,
    val cID: String? = null,
    val expiresAt: Long = 0L,
    val items: List<MaterialPickupDispatchItem> = emptyList(),
    val ts: Long = 0L,
    val sn: String? = null
)

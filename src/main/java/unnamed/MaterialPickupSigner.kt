package unnamed

import vi.com.temon.model.bean.MaterialPickupAuth
import vi.com.temon.model.bean.MaterialPickupResultBusiness

/**
 * Signs material-pickup requests with the device secret (written from its callers in
 * MaterialPickupManager): [RequestSigner.sign] (HMAC-SHA256, hex) over the auth fields and the
 * business fields, one per line.
 */
object MaterialPickupSigner {
    fun signPickup(secret: String, auth: MaterialPickupAuth, code: String): String =
        RequestSigner.sign(secret, canonical(auth, listOf(code)))

    fun signResult(secret: String, auth: MaterialPickupAuth, business: MaterialPickupResultBusiness): String =
        RequestSigner.sign(secret, canonical(auth, listOf(business.requestId, business.orderNo, business.resultTime.toString()) +
            business.items.map { "${it.dispatchItemId}:${it.successQuantity}:${it.failureReason.orEmpty()}" }))

    fun canonical(auth: MaterialPickupAuth, fields: List<String>): String =
        (listOf(auth.imei, auth.timestamp.toString(), auth.nonce, auth.secretVersion.toString()) + fields).joinToString("\n")
}

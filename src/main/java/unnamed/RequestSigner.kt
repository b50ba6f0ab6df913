package unnamed

import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Device HTTP request signature: HMAC-SHA256 with the device secret over a canonical string of
 * method, path(?query), app id, device id, key version, timestamp, nonce and the body's SHA-256,
 * one per line; hex encoded.
 */
object RequestSigner {
    fun canonicalPath(encodedPath: String, encodedQuery: String?): String =
        if (encodedQuery.isNullOrEmpty()) encodedPath else "$encodedPath?$encodedQuery"

    fun nonce(): String = UUID.randomUUID().toString().replace("-", "")

    fun canonicalString(
        method: String, path: String, appId: String, deviceId: String, keyVersion: Int,
        timestamp: String, nonce: String, body: ByteArray
    ): String = listOf(method.uppercase(), path, appId, deviceId, keyVersion.toString(), timestamp, nonce, hex(sha256(body)))
        .joinToString("\n")

    fun sign(secret: String, canonical: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return hex(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

/*
 * Derives and checks eight-digit login codes from a device id and an hour window.
 * deriveWindowToken chains two HMAC-SHA256 steps keyed by the provider seed, and formatCode turns
 * the digest into digits. verifyLoginCode normalizes its input, then compares it with the tokens
 * for the previous, current and next hour. The seed provider is a volatile, replaceable function
 * that is read again on each call.
 */
package unnamed

import com.syravio.temon_base.helper.security.NativeGuard
import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object OtpGenerator {
    object SeedProvider : () -> ByteArray {
        override fun invoke(): ByteArray = NativeGuard.temporaryKeySeed()
    }

    @JvmField
    val CODE_PATTERN = Regex("^\\d{8}$")

    @JvmField
    @Volatile
    var seedProvider: () -> ByteArray = SeedProvider

    @JvmStatic
    @JvmOverloads
    fun hourIndex(nowMillis: Long): Long = nowMillis / 3_600_000L

    @JvmStatic
    fun deriveWindowToken(deviceId: String, hourWindow: Long): String {
        val normalizedDeviceId = deviceId.trim()
        val seed = seedCopy()
        // The first HMAC gives a per-device secret, which then keys the second HMAC over the hour
        // window. This method does not check for an empty seed itself.
        val secret = hmacSha256(seed, "tk2|device|$normalizedDeviceId")
        val digest = hmacSha256(secret, "tk2|admin-login|$normalizedDeviceId|$hourWindow")
        return formatCode(digest)
    }

    @JvmStatic
    @JvmOverloads
    fun verifyLoginCode(
        code: String?,
        deviceId: String?,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val normalizedCode = code?.replace("\\s".toRegex(), "") ?: return false
        if (!normalizedCode.matches(CODE_PATTERN)) {
            return false
        }
        val normalizedDeviceId = deviceId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // Without a key seed from the native guard no code can be derived (an HMAC key must not be
        // empty), so no code is accepted.
        if (seedCopy().isEmpty()) return false
        val currentHour = hourIndex(nowMillis)
        // Tries a window of three hours. At hour 0 the candidate -1 is skipped, so only hours 0
        // and 1 are tried.
        return (-1L..1L).any { delta ->
            val candidateHour = currentHour + delta
            if (candidateHour < 0) {
                false
            } else {
                constantTimeEquals(normalizedCode, deriveWindowToken(normalizedDeviceId, candidateHour))
            }
        }
    }

    fun constantTimeEquals(left: String, right: String): Boolean =
        MessageDigest.isEqual(left.toByteArray(Charsets.UTF_8), right.toByteArray(Charsets.UTF_8))

    fun hmacSha256(key: ByteArray, message: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message.toByteArray(Charsets.UTF_8))
    }

    /**
     * Returns a fresh copy on each call, so changes to the returned array do not reach the
     * provider's array.
     */
    fun seedCopy(): ByteArray = seedProvider().copyOf()

    /**
     * Reads the first eight digest bytes as an unsigned number, takes it mod 100,000,000 and
     * left-pads it with zeros, so a value of 42 becomes 00000042.
     */
    fun formatCode(digest: ByteArray): String {
        val value = BigInteger(1, digest.copyOfRange(0, 8)).mod(BigInteger.valueOf(100_000_000L))
        return value.toString().padStart(8, '0')
    }
}

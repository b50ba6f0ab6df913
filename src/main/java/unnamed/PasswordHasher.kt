/*
 * Hashes passwords with PBKDF2 (HMAC-SHA1, 256-bit output, random 16-byte salt) into a
 * "pbkdf2$iterations$salt$hash" string and checks input against either that form or a stored value
 * without the prefix. hashIfNeeded and verifyPassword trim their input and treat blank as absent,
 * and isHashed's prefix check chooses which path runs.
 */
package unnamed

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PasswordHasher {
    private val random = SecureRandom()

    fun hashIfNeeded(password: String?): String {
        val value = password?.trim().orEmpty()
        if (value.isEmpty()) return ""
        return if (isHashed(value)) value else hashPassword(value)
    }

    /**
     * Returns false for blank input or a blank stored value, and any parse or decode failure in
     * the hashed branch also yields false rather than throwing.
     */
    fun verifyPassword(input: String?, stored: String?): Boolean {
        val value = input?.trim().orEmpty()
        val storedValue = stored?.trim().orEmpty()
        if (value.isEmpty() || storedValue.isEmpty()) return false
        // A stored value without the prefix is compared directly as UTF-8 bytes.
        if (!isHashed(storedValue)) {
            return slowEquals(
                value.toByteArray(Charsets.UTF_8),
                storedValue.toByteArray(Charsets.UTF_8)
            )
        }
        return try {
            val parts = storedValue.split("$")
            // The iteration count is read from the stored string, so hashes made with other counts
            // still verify.
            if (parts.size != 4 || parts[0] != "pbkdf2") return false
            val iterations = parts[1].toInt()
            val salt = decodeBase64(parts[2])
            val hash = decodeBase64(parts[3])
            val computed = pbkdf2(value, salt, iterations)
            slowEquals(computed, hash)
        } catch (e: Exception) {
            false
        }
    }

    fun hashPassword(password: String): String {
        val salt = ByteArray(16)
        random.nextBytes(salt)
        val iterations = 20000
        val hash = pbkdf2(password, salt, iterations)
        return listOf(
            "pbkdf2",
            iterations.toString(),
            encodeBase64(salt),
            encodeBase64(hash)
        ).joinToString("$")
    }

    fun isHashed(value: String?): Boolean = value?.startsWith("pbkdf2$") == true

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        return factory.generateSecret(spec).encoded
    }

    /**
     * ORs together every byte difference, so the loop's length depends only on the size and not on
     * where the bytes first differ.
     */
    private fun slowEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) {
            diff = diff or (a[i].toInt() xor b[i].toInt())
        }
        return diff == 0
    }

    private fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decodeBase64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
}

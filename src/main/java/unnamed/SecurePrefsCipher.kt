package unnamed

import android.content.Context
import android.util.Base64
import org.koin.core.context.GlobalContext
import java.io.File
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts stored settings with AES-256-GCM. One random master key lives in the app's private
 * no-backup directory; each kind of data (preferences, board settings, MQTT profile, main-board
 * config) uses its own key derived from it with HMAC-SHA256. Text form: Base64 of IV (12 bytes)
 * followed by the ciphertext and tag. The calls without a context use the application context
 * seen by an earlier call, else the one Koin holds.
 */
object SecurePrefsCipher {
    private const val KEY_FILE = "secure_prefs_cipher.key"
    private const val KEY_BYTES = 32
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val PURPOSE_PREFS = "prefs"
    private const val PURPOSE_BOARD = "board_settings"
    private const val PURPOSE_MQTT = "mqtt_profile"
    private const val PURPOSE_MAINBOARD = "mainboard_config"

    private val random = SecureRandom()
    private val lock = Any()

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var masterKey: ByteArray? = null

    fun encrypt(context: Context, plain: String): String = encrypt(remember(context), PURPOSE_PREFS, plain)

    fun decrypt(context: Context, cipherText: String): String = decrypt(remember(context), PURPOSE_PREFS, cipherText)

    fun encryptBoardSettings(plain: String): String = encrypt(context(), PURPOSE_BOARD, plain)

    fun decryptBoardSettings(cipherText: String): String = decrypt(context(), PURPOSE_BOARD, cipherText)

    fun encryptMqttProfile(plain: String): String = encrypt(context(), PURPOSE_MQTT, plain)

    fun decryptMqttProfile(cipherText: String): String = decrypt(context(), PURPOSE_MQTT, cipherText)

    fun encryptMainboardConfig(plain: String): String = encrypt(context(), PURPOSE_MAINBOARD, plain)

    fun decryptMainboardConfig(cipherText: String): String = decrypt(context(), PURPOSE_MAINBOARD, cipherText)

    private fun remember(context: Context): Context {
        val app = context.applicationContext ?: context
        appContext = app
        return app
    }

    private fun context(): Context =
        appContext ?: GlobalContext.getOrNull()?.getOrNull<Context>()?.let { remember(it) }
            ?: throw IllegalStateException("SecurePrefsCipher needs an application context")

    private fun encrypt(context: Context, purpose: String, plain: String): String {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(context, purpose), GCMParameterSpec(TAG_BITS, iv))
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    /** Throws [GeneralSecurityException] when the text was not sealed with this device's key. */
    private fun decrypt(context: Context, purpose: String, cipherText: String): String {
        val bytes = try {
            Base64.decode(cipherText.trim(), Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            throw GeneralSecurityException("not Base64", e)
        }
        if (bytes.size <= IV_BYTES) throw GeneralSecurityException("cipher text too short")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(context, purpose), GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }

    private fun key(context: Context, purpose: String): SecretKeySpec {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(masterKey(context), "HmacSHA256"))
        return SecretKeySpec(mac.doFinal(purpose.toByteArray(Charsets.UTF_8)), "AES")
    }

    private fun masterKey(context: Context): ByteArray {
        masterKey?.let { return it }
        synchronized(lock) {
            masterKey?.let { return it }
            val file = File(context.noBackupFilesDir, KEY_FILE)
            val stored = if (file.isFile) file.readBytes() else null
            val key = if (stored != null && stored.size == KEY_BYTES) {
                stored
            } else {
                val fresh = ByteArray(KEY_BYTES).also { random.nextBytes(it) }
                file.parentFile?.mkdirs()
                val tmp = File(file.parentFile, "$KEY_FILE.tmp")
                tmp.writeBytes(fresh)
                if (!tmp.renameTo(file)) {
                    tmp.delete()
                    throw GeneralSecurityException("cannot store the cipher key")
                }
                fresh
            }
            masterKey = key
            return key
        }
    }
}

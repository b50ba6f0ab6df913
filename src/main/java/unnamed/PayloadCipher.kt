package unnamed

import android.content.Context
import org.koin.core.context.GlobalContext

/**
 * Seals small stored payloads (the device HTTP credential) with the app's preference cipher
 * ([SecurePrefsCipher], AES-GCM); decrypt throws when the text was not sealed on this device.
 */
object PayloadCipher {
    fun encrypt(plain: String): String = SecurePrefsCipher.encrypt(context(), plain)

    fun decrypt(cipherText: String): String = SecurePrefsCipher.decrypt(context(), cipherText)

    private fun context(): Context = GlobalContext.get().get()
}

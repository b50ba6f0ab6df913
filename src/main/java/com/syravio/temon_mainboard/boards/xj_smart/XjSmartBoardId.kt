/*
 * Turns a board ID, given as 16 hex digits or as Base64 AES ciphertext of them, into bytes.
 * resolve first tries the whitespace-stripped, uppercased text as hex, then decrypts the trimmed
 * text and applies the same check, and any failure returns null.
 */
package com.syravio.temon_mainboard.boards.xj_smart

import android.util.Base64
import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 主板 ID 解析器。
 *
 * 接收十六进制原值或 AES 加密串，返回 8 字节主板 ID。
 */
object XjSmartBoardId {
    fun resolve(value: String?): ByteArray? {
        val raw = value?.trim() ?: ""
        val clean = raw.filterNot { it.isWhitespace() }.uppercase(Locale.US)
        if (isHexId(clean)) return runCatching { SerialDataUtils.HexToByteArr(clean) }.getOrNull()
        val decrypted = runCatching { decrypt(raw) }.getOrNull()
            ?.filterNot { it.isWhitespace() }
            ?.uppercase(Locale.US)
        return if (decrypted != null && isHexId(decrypted)) runCatching { SerialDataUtils.HexToByteArr(decrypted) }.getOrNull() else null
    }

    private fun decrypt(value: String): String {
        val key = ByteArray(16)
        // The UTF-8 key text is copied into a zeroed 16-byte array, so it is cut at 16 bytes or
        // zero-padded if shorter.
        PASSWORD.toByteArray(Charsets.UTF_8).copyInto(key, endIndex = minOf(PASSWORD.toByteArray(Charsets.UTF_8).size, key.size))
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        return String(cipher.doFinal(Base64.decode(value, Base64.DEFAULT)), Charsets.UTF_8)
    }

    private fun isHexId(value: String): Boolean {
        // Sixteen hex digits make exactly 8 bytes.
        return value.length == 16 && value.all { it in '0'..'9' || it in 'A'..'F' }
    }

    private const val PASSWORD = "PLACEHOLDER_KEY_"
}

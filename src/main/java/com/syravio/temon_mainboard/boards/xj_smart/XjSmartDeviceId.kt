/*
 * Derives identifiers from uppercase MD5 hex digests. normalize cleans a device id, and boardIdFor
 * hashes that cleaned id twice to get a 16-character board id. generateDefault hashes IMEI and
 * serial text into a 10-character id.
 */
package com.syravio.temon_mainboard.boards.xj_smart

import java.security.MessageDigest
import java.util.Locale

/** deviceId 与 boardID 的推导工具。*/
public object XjSmartDeviceId {
    private const val BOARD_ID_START = 8
    private const val BOARD_ID_END = 24
    private const val BOARD_ID_PASSWORD_START = 8
    private const val BOARD_ID_PASSWORD_END = 18
    private const val GENERATED_PREFIX = "1"

    /**
     * Each digest byte is masked to 0..255 and printed as two hex digits, giving 32 characters.
     */
    private fun md5(value: String): String =
        MessageDigest.getInstance("MD5")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format(Locale.US, "%02X", it.toInt() and 0xff) }

    private fun Char.isDeviceIdChar(): Boolean = this in '0'..'9' || this in 'A'..'Z'

    public fun normalize(value: String?): String? {
        // Null or blank input becomes empty and fails the 1..32 length check; " ab12 " becomes
        // "AB12".
        val candidate = value?.trim()?.uppercase(Locale.US).orEmpty()
        return candidate.takeIf { it.length in 1..32 && it.all { ch -> ch.isDeviceIdChar() } }
    }

    /** 从 deviceId 推导 boardID（16 个十六进制字符）。*/
    public fun boardIdFor(deviceId: String?): String? {
        val value = normalize(deviceId) ?: return null
        // Characters 8 to 17 of the first digest are hashed again, and characters 8 to 23 of that
        // second digest form the result.
        val firstPassword = md5(value).substring(BOARD_ID_PASSWORD_START, BOARD_ID_PASSWORD_END)
        return md5(firstPassword).substring(BOARD_ID_START, BOARD_ID_END)
    }

    /** 生成器：`md5(imei + serialOrGeneratedSerial)[2..12]`。*/
    public fun generateDefault(imei: String? = null, serial: String? = null): String {
        val safeImei = imei?.trim().orEmpty()
        val safeSerial = serial?.trim().orEmpty()
        // Any of these conditions switches to a time-based string instead of IMEI plus serial, so
        // repeated calls on that path can differ.
        val imeiAndSerial = if (
            safeSerial.isEmpty() ||
                safeSerial.equals("unknown", ignoreCase = true) ||
                safeSerial == "0123456789ABCDEF" ||
                safeImei.isEmpty()
        ) {
            safeImei + GENERATED_PREFIX + System.currentTimeMillis().toString().substring(1) +
                System.nanoTime().toString().substring(7, 10)
        } else {
            safeImei + safeSerial
        }
        return md5(imeiAndSerial).substring(2, 12).let { generated ->
            if (generated.length > 10) md5(generated).substring(2, 12) else generated
        }
    }
}

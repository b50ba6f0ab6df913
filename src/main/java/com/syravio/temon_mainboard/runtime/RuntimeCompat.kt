/*
 * Parses hex text into bytes and sends the frame through BoardRuntime, returning false for empty,
 * odd-length or non-hex input.
 */
package com.syravio.temon_mainboard.runtime

internal fun sendHex(port: String?, hex: String): Boolean {
    // Whitespace between hex digits is ignored.
    val normalized = hex.filterNot { it.isWhitespace() }
    if (normalized.isEmpty() || normalized.length % 2 != 0) return false
    val frame = runCatching {
        ByteArray(normalized.length / 2) { index ->
            val high = index * 2
            normalized.substring(high, high + 2).toInt(16).toByte()
        }
    }.getOrNull() ?: return false
    return BoardRuntime.send(port, frame)
}

/**
 * Both functions take (String?, String) on the JVM, so this name keeps their signatures apart.
 */
@JvmName("sendHexOnPort")
internal fun String?.sendHex(hex: String): Boolean = sendHex(this, hex)

package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.SerialFrame
import java.util.concurrent.CancellationException

/**
 * Whitespace is stripped first, so "0A 1B" and "0a1b" both give two bytes; empty or odd-length
 * input throws.
 */
private fun String.hexToBytes(): ByteArray {
    val clean = filterNot { it.isWhitespace() }
    require(clean.isNotEmpty() && clean.length % 2 == 0) { "Invalid hex frame" }
    return ByteArray(clean.length / 2) { index ->
        clean.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

private suspend inline fun <T> runSuspendCatching(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of becoming a failed
        // Result.
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }
}

/**
 * Masking with 0xFF prints negative bytes as two digits, e.g. -1 becomes "FF".
 */
private fun SerialFrame.toHex(): String = bytes.joinToString(separator = "") { "%02X".format(it.toInt() and 0xFF) }

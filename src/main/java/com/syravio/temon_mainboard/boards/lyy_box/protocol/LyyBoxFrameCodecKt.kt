/*
 * Hex and byte helpers that the codec and decoder share.
 */
@file:JvmName("LyyBoxFrameCodecKt")

package com.syravio.temon_mainboard.boards.lyy_box.protocol

import java.util.Locale

/**
 * After whitespace is removed, null, empty, odd-length or non-hex input gives null, so a bad chunk
 * is rejected whole.
 */
internal fun String?.toBytes(): ByteArray? {
    val text = this.orEmpty().filterNot(Char::isWhitespace).uppercase(Locale.US)
    if (text.isEmpty() || text.length % 2 != 0 || text.any { it !in "0123456789ABCDEF" }) return null
    return ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02X".format(Locale.US, it.u8()) }

internal fun Byte.u8(): Int = toInt() and 0xFF

/*
 * Builds and checks fixed 20-byte vend frames carried as uppercase hex text. vend fills the frame
 * layout and passes it to finish, which writes the checksum into the second-to-last byte and the
 * tail into the last. decode works the other way: it normalizes the text, parses it to byte values
 * and rejects any frame whose length, header, two command bytes, tail or checksum do not match.
 */
package com.syravio.temon_mainboard.boards.huie_xy.protocol

import java.util.Locale

object HuiEXYFrameCodec {
  const val HEADER = 0xAA
  const val TAIL = 0xBB
  const val COMMAND_FIRST = 0x14
  const val COMMAND_SECOND = 0x01
  const val VEND_FRAME_BYTES = 20

  const val STATUS_ACK = 0x01
  const val STATUS_SUCCESS = 0x02
  const val STATUS_FAILURE = 0x03

  const val PICK_SINGLE = 0x00
  const val PICK_FIRST = 0x01
  const val PICK_NEXT = 0x02

  private val WHITESPACE = Regex("\\s+")
  private val HEX = Regex("^[0-9A-F]+$")

  /**
   * Returns null when position does not fit in one byte or pickMode is not one of the three PICK
   * values.
   */
  fun vend(position: Int, pickMode: Int = PICK_SINGLE): String? {
    if (position !in 0..0xFF) return null
    if (pickMode !in 0..2) return null
    val frame = intArrayOf(
      HEADER,
      COMMAND_FIRST,
      COMMAND_SECOND,
      0x01,
      0x00,
      pickMode,
      0x00,
      0x1E,
      position,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00,
      TAIL
    )
    return finish(frame)
  }

  /**
   * Sums every byte except the last two (the checksum and tail slots) and keeps the low eight
   * bits. For example, vend(5) sums AA+14+01+01+1E+05 = 227 = 0xE3. Arrays shorter than three
   * bytes give 0.
   */
  fun checksum(bytes: IntArray): Int {
    if (bytes.size < 3) return 0
    var sum = 0
    for (index in 0 until bytes.size - 2) {
      sum = (sum + bytes[index]) and 0xFF
    }
    return sum
  }

  internal fun normalize(hexData: String?): String? {
    val hex = hexData
      ?.replace(WHITESPACE, "")
      ?.uppercase(Locale.US)
      .orEmpty()
    return hex.takeIf { isValidHex(it) }
  }

  internal fun isValidHex(hex: String): Boolean =
    hex.isNotEmpty() && hex.length % 2 == 0 && hex.matches(HEX)

  fun decode(hexData: String?): HuiEXYFrame? {
    val hex = normalize(hexData) ?: return null
    val bytes = hex.toBytes() ?: return null
    if (bytes.size != VEND_FRAME_BYTES) return null
    if (
      bytes[0] != HEADER ||
      bytes[1] != COMMAND_FIRST ||
      bytes[2] != COMMAND_SECOND ||
      bytes[bytes.lastIndex] != TAIL ||
      bytes[bytes.size - 2] != checksum(bytes)
    ) {
      return null
    }
    // error holds byte 4 only when the status byte is STATUS_FAILURE; otherwise it is null.
    return HuiEXYFrame(
      hex = hex,
      bytes = bytes,
      status = bytes[3],
      error = bytes.getOrNull(4).takeIf { bytes[3] == STATUS_FAILURE }
    )
  }

  private fun finish(bytes: IntArray): String {
    bytes[bytes.size - 2] = checksum(bytes)
    bytes[bytes.size - 1] = TAIL
    return bytes.joinToString(separator = "") { value ->
      String.format(Locale.US, "%02X", value and 0xFF)
    }
  }

  private fun String.toBytes(): IntArray? = runCatching {
    IntArray(length / 2) { index ->
      substring(index * 2, index * 2 + 2).toInt(16)
    }
  }.getOrNull()
}

/*
 * Builds and checks the hex-string frames exchanged with the board. Every outgoing request goes
 * through the private frame builder, which prefixes HEADER, a length byte and the command, and
 * appends a one-byte checksum. Replies use REPLY_HEADER instead; split cuts a raw hex stream into
 * reply frames, and bytes turns one reply into integers for readers such as authReply. Both
 * directions share checksumMatches, so a frame passes only if its header, length byte and checksum
 * agree.
 */
package com.syravio.temon_mainboard.boards.aucma.protocol

import java.security.MessageDigest
import java.util.Calendar

object AucmaFrames {
  const val REPLY_HEADER = "FE55EF"
  const val HEADER = "EF55FE"
  const val CONTROL_REPLENISH = 0x01
  const val CONTROL_PAUSE = 0x03
  const val CONTROL_TIME = 0x04
  const val CONTROL_VEND = 0x05
  const val CONTROL_TEST = 0x07
  const val CONTROL_PRICE = 0x08
  const val CONTROL_CLEAR_FAULT = 0x0C
  const val DIRECTIVE_COLUMN_SET = 0x73
  const val DIRECTIVE_RECORD_INFO = 0x74
  const val DIRECTIVE_CONTROL = 0x76
  const val DIRECTIVE_MONEY = 0x77
  const val DIRECTIVE_RESET = 0x78
  const val DIRECTIVE_DEVICE_ERROR_STATUS = 0x79
  const val DIRECTIVE_COLUMN_ERROR_STATUS = 0x7A
  const val DIRECTIVE_GOODS_STATUS = 0x7B
  const val DIRECTIVE_SALE_INFO = 0x7C
  const val DIRECTIVE_DEVICE_INFO = 0x7D
  const val RESULT_SUCCESS = 0x00
  const val RESULT_BUSY = 0x01
  const val MONEY_STATE_FAILED = 0x02
  const val MONEY_STATE_SUCCESS = 0x04
  const val MAX_PRICE_CENTS = Int.MAX_VALUE
  const val DIRECTIVE_AUTH = 0xA0
  const val MAX_CHANNEL = 100

  private const val AUTH_KEY = "AUTH_KEY_PLACEHOLDER"
  /**
   * Holds only the DIRECTIVE_ values below 0xA0, so isKnown is false for DIRECTIVE_AUTH and for
   * any frame whose checksum fails.
   */
  private val COMMANDS =
    setOf(
      DIRECTIVE_COLUMN_SET,
      DIRECTIVE_RECORD_INFO,
      DIRECTIVE_CONTROL,
      DIRECTIVE_MONEY,
      DIRECTIVE_RESET,
      DIRECTIVE_DEVICE_ERROR_STATUS,
      DIRECTIVE_COLUMN_ERROR_STATUS,
      DIRECTIVE_GOODS_STATUS,
      DIRECTIVE_SALE_INFO,
      DIRECTIVE_DEVICE_INFO
    )

  /**
   * Returns an empty list for odd-length input. When no REPLY_HEADER starts at the current
   * position, the scan moves one byte (two hex chars) and tries again. A bad length, a truncated
   * tail or a failed checksum stops the whole scan, so frames after it are dropped even if they
   * are valid.
   */
  fun split(hex: String?): List<String> {
    val cleaned = hex.orEmpty().filterNot(Char::isWhitespace).uppercase()
    if (cleaned.length % 2 != 0) return emptyList()
    val result = mutableListOf<String>()
    var index = 0
    while (index + 10 <= cleaned.length) {
      if (!cleaned.startsWith(REPLY_HEADER, index)) {
        index += 2
        continue
      }
      val bodyLength = cleaned.substring(index + 6, index + 8).toIntOrNull(16) ?: break
      // The length byte counts the bytes after the header, so the whole frame is that value plus 4
      // bytes. For example, a length byte of 03 gives (3+4)*2 = 14 hex chars.
      val frameLength = (bodyLength + 4) * 2
      val end = index + frameLength
      if (bodyLength < 2 || end > cleaned.length) break
      val frame = cleaned.substring(index, end)
      if (!checksumMatches(frame, REPLY_HEADER)) break
      result.add(frame)
      index = end
    }
    return result
  }

  fun bytes(frame: String): IntArray? {
    if (!checksumMatches(frame, REPLY_HEADER)) return null
    return IntArray(frame.length / 2) { index ->
      frame.substring(index * 2, index * 2 + 2).toInt(16)
    }
  }

  /**
   * Reads byte 4, the command, only from frames that carry the outgoing HEADER and a valid
   * checksum; any other frame yields null.
   */
  fun command(frame: String): Int? = if (hasValidChecksum(frame)) {
    frame.substring(8, 10).toIntOrNull(16)
  } else null

  fun isKnown(frame: String) = command(frame) in COMMANDS

  fun hasValidChecksum(frame: String) = checksumMatches(frame, HEADER)

  fun isValidReply(frame: String) = checksumMatches(frame, REPLY_HEADER)

  // Byte 3 holds the length after the header; the last byte is the sum of the bytes from 3 on.
  private fun checksumMatches(frame: String, header: String): Boolean {
    if (frame.length < 10 || frame.length % 2 != 0 || !frame.startsWith(header)) return false
    val bytes = IntArray(frame.length / 2) { index ->
      frame.substring(index * 2, index * 2 + 2).toIntOrNull(16) ?: return false
    }
    // For example, the reset request "EF55FE0378007B" has 7 bytes, so bytes[3] must be 3, and the
    // checksum is (03+78+00) and 0xFF = 7B.
    if (bytes[3] != bytes.size - 4) return false
    val sum = bytes.drop(3).dropLast(1).sum() and 0xFF
    return sum == bytes.last()
  }

  /**
   * Masking with 0xFF before formatting means a channel of 255 (byte -1) is written as "FF", not
   * as a negative value.
   */
  private fun frame(command: Int, data: ByteArray): String {
    val body = ByteArray(data.size + 2)
    // This count includes the length byte and the command byte, so it equals the number of frame
    // bytes minus 4, the value checksumMatches checks.
    body[0] = (data.size + 2).toByte()
    body[1] = command.toByte()
    data.copyInto(body, 2)
    val checksum = body.sumOf { it.toInt() and 0xFF } and 0xFF
    return HEADER + body.joinToString("") { "%02X".format(it.toInt() and 0xFF) } +
      "%02X".format(checksum)
  }

  fun reset() = frame(DIRECTIVE_RESET, byteArrayOf(0))

  fun pause(resume: Boolean) =
    frame(DIRECTIVE_CONTROL, byteArrayOf(CONTROL_PAUSE.toByte(), if (resume) 0xFF.toByte() else 0))

  // Answers an auth challenge with MD5 over the reversed challenge bytes followed by the key.
  fun authReply(reply: IntArray): String? {
    // Needs at least five entries and a length byte above 2. The challenge length is the length
    // byte minus the length and command bytes.
    if (reply.getOrNull(4) != DIRECTIVE_AUTH || reply[3] <= 2) return null
    val length = reply[3] - 2
    // Requires the whole challenge plus the trailing checksum byte to be present.
    if (reply.size < 5 + length + 1) return null
    // Reverses the challenge. With a length byte of 6, the length is 4, so entry 0 of the request
    // is reply[8] and entry 3 is reply[5].
    val request = ByteArray(length) { reply[5 + length - 1 - it].toByte() }
    val digest = MessageDigest.getInstance("MD5").apply {
      update(request)
      update(AUTH_KEY.toByteArray())
    }.digest()
    return frame(DIRECTIVE_AUTH, digest)
  }

  fun deviceInfo() = frame(DIRECTIVE_DEVICE_INFO, byteArrayOf(0))

  fun columnSet() = frame(DIRECTIVE_COLUMN_SET, byteArrayOf(0))

  fun saleInfo() = frame(DIRECTIVE_SALE_INFO, byteArrayOf(0))

  fun deviceErrorStatus() = frame(DIRECTIVE_DEVICE_ERROR_STATUS, byteArrayOf(0))

  /**
   * goodsStatus, columnErrorStatus and moneyInfo return null unless box is in 0..7, so callers
   * must handle null rather than expect a frame.
   */
  fun goodsStatus(box: Int): String? {
    if (box !in 0..7) return null
    return frame(DIRECTIVE_GOODS_STATUS, byteArrayOf(box.toByte()))
  }

  fun columnErrorStatus(box: Int): String? {
    if (box !in 0..7) return null
    return frame(DIRECTIVE_COLUMN_ERROR_STATUS, byteArrayOf(box.toByte()))
  }

  fun moneyInfo(box: Int, selector: Int = 0): String? {
    if (box !in 0..7) return null
    if (selector !in 0..255) return null
    return frame(DIRECTIVE_MONEY, byteArrayOf(box.toByte(), selector.toByte()))
  }

  fun recordInfo() = frame(DIRECTIVE_RECORD_INFO, ByteArray(6))

  /**
   * Calendar.MONTH counts from zero, hence the +1. The year is sent as its last two digits.
   */
  fun time(calendar: Calendar) = frame(
    DIRECTIVE_CONTROL,
    byteArrayOf(
      CONTROL_TIME.toByte(),
      (calendar.get(Calendar.YEAR) % 100).toByte(),
      (calendar.get(Calendar.MONTH) + 1).toByte(),
      calendar.get(Calendar.DAY_OF_MONTH).toByte(),
      calendar.get(Calendar.HOUR_OF_DAY).toByte(),
      calendar.get(Calendar.MINUTE).toByte(),
      calendar.get(Calendar.SECOND).toByte()
    )
  )

  /**
   * Rejects amounts that do not fit in 16 bits. The amount is sent high byte first, so 0x0123
   * becomes 01 23.
   */
  fun refund(amount: Int): String? {
    if (amount !in 0..0xFFFF) return null
    return frame(
      DIRECTIVE_CONTROL,
      byteArrayOf(9, (amount shr 8).toByte(), amount.toByte())
    )
  }

  /**
   * Sends 21 data bytes, so the length byte is 23. Flow is written as two big-endian bytes and the
   * price as four. The byte after payMode's trailing zero depends on both payMode and priceCents.
   */
  fun vend(box: Int, channel: Int, priceCents: Int, flow: Int, payMode: Int = 0): String? {
    if (!target(box, channel) || priceCents !in 0..MAX_PRICE_CENTS || flow !in 1..0x7FFF) {
      return null
    }
    if (payMode !in 0..255) return null
    return frame(
      DIRECTIVE_CONTROL,
      byteArrayOf(
        CONTROL_VEND.toByte(),
        (flow shr 8).toByte(),
        flow.toByte(),
        box.toByte(),
        channel.toByte(),
        1,
        0,
        0,
        (priceCents shr 24).toByte(),
        (priceCents shr 16).toByte(),
        (priceCents shr 8).toByte(),
        priceCents.toByte(),
        payMode.toByte(),
        0,
        if (payMode == 1 && priceCents == 0) 5 else 0,
        0,
        0,
        0,
        0,
        0,
        0
      )
    )
  }

  fun test(box: Int, channel: Int, flow: Int): String? {
    if (!target(box, channel) || flow !in 0..0xFFFF) return null
    return frame(
      DIRECTIVE_CONTROL,
      byteArrayOf(
        CONTROL_TEST.toByte(),
        (flow shr 8).toByte(),
        flow.toByte(),
        box.toByte(),
        channel.toByte(),
        0,
        0
      )
    )
  }

  fun price(box: Int, channel: Int, priceCents: Int): String? {
    // Unlike vend, the price here must fit in two bytes, so values above 0xFFFF return null.
    if (!target(box, channel) || priceCents !in 0..0xFFFF) return null
    return frame(
      DIRECTIVE_CONTROL,
      byteArrayOf(
        CONTROL_PRICE.toByte(),
        box.toByte(),
        channel.toByte(),
        0,
        0,
        (priceCents shr 8).toByte(),
        priceCents.toByte()
      )
    )
  }

  fun inventory(box: Int, rawChannel: Int, quantity: Int): String? {
    // Checks the same box and channel ranges as target, done inline.
    if (box !in 0..7 || rawChannel !in 0..255 || quantity !in 0..255) return null
    return frame(
      DIRECTIVE_CONTROL,
      byteArrayOf(CONTROL_REPLENISH.toByte(), box.toByte(), rawChannel.toByte(), quantity.toByte())
    )
  }

  fun goodsCode(box: Int, channel: Int): String? {
    if (!target(box, channel)) return null
    return frame(
      DIRECTIVE_CONTROL,
      byteArrayOf(2, box.toByte(), channel.toByte(), 0, 0, 0, 0)
    )
  }

  fun channelEnabled(box: Int, channel: Int, enabled: Boolean): String? {
    if (!target(box, channel)) return null
    return frame(
      DIRECTIVE_CONTROL,
      byteArrayOf(10, box.toByte(), channel.toByte(), if (enabled) 1 else 0)
    )
  }

  fun clearFault(box: Int, channel: Int, kind: Int): String? {
    if (!target(box, channel) || kind !in 1..2) return null
    return frame(
      DIRECTIVE_CONTROL,
      byteArrayOf(CONTROL_CLEAR_FAULT.toByte(), box.toByte(), channel.toByte(), kind.toByte())
    )
  }

  /**
   * Returned as a bare string, not built by frame(), so it has no header, length byte or checksum.
   */
  fun checksumReject() = "FE"

  /**
   * Shared range check for every command that addresses a single channel: box 0..7 and channel
   * 0..255.
   */
  private fun target(box: Int, channel: Int) = box in 0..7 && channel in 0..255
}

/*
 * Builds and parses hex-string frames for a serial vending board, where each frame is a type byte,
 * a body and a trailing byte holding the low 8 bits of the sum of all preceding bytes. Incoming
 * text goes through split, which cuts a stream into checksum-valid frames using the per-type
 * totals in incomingLengths, and then through parsers such as signin, vendResult, channelValues
 * and systemStatus, each validating via data. The Signin decoded from the startup frame feeds
 * target, globalChannel, banks, cabinetTypes and vend, so those return null or empty results until
 * one has been parsed. Outgoing commands are finished by command, which fills host byte, command
 * code and checksum into slots the caller reserves.
 */
package com.syravio.temon_mainboard.boards.easy_touch_v2.protocol

import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal object EasyTouchV2Frames {
  /**
   * Decoded by signin from data bytes 13–19 of a startup frame; legacy is derived from data bytes
   * 0 and 1.
   */
  data class Signin(
    val type: Int,
    val drinkDevices: Int,
    val foodDevices: Int,
    val boxDevices: Int,
    val drinkChannels: Int,
    val foodChannels: Int,
    val boxChannels: Int,
    val legacy: Boolean = false
  )

  data class VendResult(
    val box: Int,
    val channel: Int,
    val order: Int,
    val result: Int
  )

  /**
   * Minute fields are minutes since midnight decoded from BCD hours and minutes, and the two
   * actual temperatures may be negative (see temperature).
   */
  data class SystemStatus(
    val cabinetType: Int,
    val flags: Int,
    val lightMode: Int,
    val lightStartMinute: Int,
    val lightEndMinute: Int,
    val leftMode: Int,
    val rightMode: Int,
    val energyEnabled: Boolean,
    val energyStartMinute: Int,
    val energyEndMinute: Int,
    val coolingTarget: Int,
    val leftActualTemp: Int,
    val heatingTarget: Int,
    val rightActualTemp: Int
  )

  data class ChannelValue(
    val box: Int,
    val channel: Int,
    val value: Int
  )

  data class Target(
    val box: Int,
    val channel: Int
  )

  /**
   * HOST and POLL share one value: outgoing commands start with it, and incoming polls carry it as
   * their type byte.
   */
  const val HOST = 0x76
  const val POLL = 0x76
  const val STARTUP = 0x78
  const val NAK = 0x15

  const val ACK = 0x00
  const val VEND_RESULT = 0x7C
  const val TEST_PAY = 0x50
  const val QR_PAY = 0x42

  const val COMMAND_TIME = 0x02
  const val COMMAND_VEND = 0x03
  const val COMMAND_PRICE = 0x04
  const val COMMAND_INVENTORY = 0x05
  const val COMMAND_SYSTEM = 0x06
  const val COMMAND_RESTART = 0x07

  /**
   * Info types that infoAck answers by echoing the type back; poll and startup frames are not in
   * this set and are handled by isPoll and startupAck instead.
   */
  val ACKED_INFO_TYPES: Set<Int> = setOf(
    0x66, 0x71, 0x72, 0x73, 0x74, 0x75, 0x79, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F
  )
  /**
   * Total frame size in bytes per incoming type byte, including the type byte and the checksum;
   * split doubles it to get a hex-character count.
   */
  val incomingLengths: Map<Int, Int> = mapOf(
    0x66 to 34, 0x71 to 43, 0x72 to 72, 0x73 to 92, 0x74 to 17, 0x75 to 151,
    0x76 to 16, 0x78 to 25, 0x79 to 60, 0x7A to 22, 0x7B to 81, 0x7C to 34,
    0x7D to 15, 0x7E to 54, 0x7F to 102
  )

  private val STARTUP_KEY: ByteArray = byteArrayOf()

  /**
   * Scans left to right; when neither a 6-character status frame nor a full, checksum-valid frame
   * of a known type starts at index, it skips one byte and tries again, so leading noise or a
   * cut-off frame is dropped rather than stopping the scan.
   */
  fun split(hex: String?): List<String> {
    val text = normalize(hex) ?: return emptyList()
    val frames = mutableListOf<String>()
    var index = 0
    while (index + 6 <= text.length) {
      val shortStatus = text.substring(index, index + 6)
      // Only the ack code 0 and NAK (21) are checked here; "760076" passes, since 0x76 + 0x00
      // gives checksum 76.
      if (isStatus(shortStatus, 0) || isStatus(shortStatus, 21)) {
        frames += shortStatus
        index += 6
        continue
      }
      val length = text.substring(index, index + 2)
        .toIntOrNull(16)
        ?.let { incomingLengths[it] }
        ?.times(2)
      val frame = length?.let { size ->
        if (index + size <= text.length) {
          text.substring(index, index + size)
        } else {
          null
        }
      }
      if (frame != null && checksum(frame.dropLast(2)) == frame.takeLast(2)) {
        frames += frame
        index += length
      } else {
        index += 2
      }
    }
    return frames
  }

  /**
   * Short status frames are three bytes: the host byte, a code byte and their checksum.
   */
  fun isStatus(frame: String, code: Int): Boolean {
    val text = normalize(frame) ?: return false
    return text.length == 6 &&
      text.startsWith("76") &&
      text.substring(2, 4).toIntOrNull(16) == code &&
      checksum(text.dropLast(2)) == text.takeLast(2)
  }

  fun startupAck(frame: String): String? {
    val data = data(frame, STARTUP) ?: return null
    val memoType = data.byteAt(0) ?: return null
    // Memo types up to 0x0F, except 0x04, get only the plain ack for the startup type.
    if (memoType <= 0x0F && memoType != 0x04) {
      return ack(STARTUP)
    }

    // The first 13 bytes must all be present before the reply is built.
    var sum = 0
    for (index in 0 until 13) {
      sum += data.byteAt(index) ?: return null
    }
    val digest = MessageDigest.getInstance("").digest(byteArrayOf() + STARTUP_KEY)
    return frame(byteHex(STARTUP) + byteHex(digest.first().toInt() and 0xFF))
  }

  /**
   * With the default address this gives "760076"; ack(0x7C) gives "7C007C".
   */
  fun ack(address: Int = HOST): String {
    val type = byteHex(address)
    return frame(type + "00")
  }

  fun isPoll(frame: String): Boolean = data(frame, POLL) != null

  /**
   * Only answers frames that are also complete and valid for their own type, so a truncated info
   * frame gets no ack.
   */
  fun infoAck(frame: String): String? {
    val text = normalize(frame) ?: return null
    val address = text.take(2).toIntOrNull(16) ?: return null
    return if (address in ACKED_INFO_TYPES && data(frame, address) != null) ack(address) else null
  }

  fun signin(frame: String): Signin? {
    val data = data(frame, STARTUP) ?: return null
    return Signin(
      type = data.byteAt(13) ?: return null,
      drinkDevices = data.byteAt(14) ?: return null,
      foodDevices = data.byteAt(15) ?: return null,
      boxDevices = data.byteAt(16) ?: return null,
      drinkChannels = data.byteAt(17) ?: return null,
      foodChannels = data.byteAt(18) ?: return null,
      boxChannels = data.byteAt(19) ?: return null,
      legacy = (data.byteAt(0)?.toByte() ?: return null) < 2 &&
        (data.byteAt(1)?.toByte() ?: return null) < 22
    )
  }

  fun vendResult(frame: String): VendResult? {
    val data = data(frame, VEND_RESULT) ?: return null
    return VendResult(
      box = data.byteAt(0) ?: return null,
      channel = data.byteAt(1) ?: return null,
      order = three(data, 19) ?: data.byteAt(6) ?: return null,
      result = data.byteAt(8) ?: return null
    )
  }

  fun channelValues(frame: String): List<ChannelValue> {
    val text = normalize(frame) ?: return emptyList()
    val address = text.take(2).toIntOrNull(16) ?: return emptyList()
    val data = data(frame, address) ?: return emptyList()
    val box = data.byteAt(0) ?: return emptyList()

    return when {
      // Type 0x7F carries two bytes per channel after the box byte, scaled by 10: channel 1 with
      // 0x01 0x2C yields 300 * 10 = 3000.
      address == 0x7F && box in 0..11 -> (1..48).mapNotNull { channel ->
        val high = data.byteAt(channel * 2 - 1) ?: return@mapNotNull null
        val low = data.byteAt(channel * 2) ?: return@mapNotNull null
        ChannelValue(box, channel, (high shl 8 or low) * 10)
      }

      // Type 0x79 carries one byte per channel starting at data byte 7, so channel 48 reads byte
      // 54, the last byte of its 55-byte data.
      address == 0x79 && box in 1..11 -> (1..48).mapNotNull { channel ->
        ChannelValue(box, channel, data.byteAt(channel + 6) ?: return@mapNotNull null)
      }

      else -> emptyList()
    }
  }

  /**
   * Maps a user-facing channel number to a board box and local channel according to the signed-in
   * machine type; any other type, or no sign-in, gives null.
   */
  fun target(channel: String, signin: Signin?): Target? {
    val number = channel.trim().toIntOrNull() ?: return null
    return when (signin?.type) {
      0x01 -> Target(11, number)
      0x11 -> {
        if (number !in 10..69) {
          null
        } else {
          when (signin?.foodChannels) {
            60 -> {
              // With 60 food channels, 10..57 map to box 9 channels 1..48 and 58..69 to box 8
              // channels 1..12.
              if (number <= 57) Target(9, number - 9) else Target(8, number - 57)
            }

            48 -> {
              // Numbers use tens as rows and units 1–8 as columns; 23 lies in 21..28 and becomes
              // channel 11 of box 9.
              val foodChannel = when (number) {
                in 11..18 -> number - 10
                in 21..28 -> number - 12
                in 31..38 -> number - 14
                in 41..48 -> number - 16
                in 51..58 -> number - 18
                else -> number - 20
              }
              Target(9, foodChannel)
            }

            else -> null
          }
        }
      }

      0x20 -> when {
        number < 100 -> Target(11, number)
        // Hundreds select the box for local channels 1–40, so 215 becomes box 2 channel 15;
        // otherwise the remainder past 40 goes to box 2, so 145 becomes box 2 channel 5.
        number % 100 in 1..40 -> Target(number / 100, number % 100)
        else -> Target(2, number % 100 - 40)
      }

      else -> null
    }
  }

  /**
   * Turns a box and local channel back into the numbering used by target and banks, e.g. box 2
   * local 5 gives 145 and box 9 local 1 with 60 food channels gives 10.
   */
  fun globalChannel(box: Int, local: Int, signin: Signin?): Int? {
    if (signin == null) return null
    return when (box) {
      11 -> local
      1 -> local + 100
      2 -> local + 140
      8, 9 -> when (signin.foodChannels) {
        60 -> local + if (box == 9) 9 else 57
        40 -> local + 20
        else -> null
      }

      else -> null
    }
  }

  /**
   * Groups channel numbers into banks: each drink channel on its own, food channels in rows, and
   * each spiral box cabinet as one block of 40.
   */
  fun banks(signin: Signin?): List<List<Int>> = buildList {
    signin?.let { value ->
      if (value.type == 0x01 || value.type == 0x20) {
        addAll((1..value.drinkChannels.coerceAtLeast(0)).map { listOf(it) })
      }
      if (value.type == 0x11) {
        when (value.foodChannels) {
          48 -> repeat(6) { row -> add(((10 * row + 11)..(10 * row + 18)).toList()) }
          60 -> {
            add((10..57).toList())
            add((58..69).toList())
          }
        }
      }
      if (value.type == 0x20) {
        add((101..140).toList())
        if (value.boxDevices >= 2) {
          add((141..180).toList())
        }
      }
    }
  }.filter { it.isNotEmpty() }

  /**
   * Food cabinets are numbered downward from 9 and spiral box cabinets upward from 1; e.g. two
   * food devices and one box device detect 9, 8 and 1, plus 11 for a drink device. The result
   * follows CABINET_TYPE_ORDER, so types not listed there are dropped.
   */
  fun cabinetTypes(signin: Signin?): List<Int> = signin?.let { value ->
    val detected = buildSet {
      if (value.drinkDevices == 1) add(11)
      repeat(value.foodDevices.coerceIn(0, 4)) { add(9 - it) }
      repeat(value.boxDevices.coerceIn(0, 5)) { add(1 + it) }
    }
    EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.filter { it in detected }
  } ?: emptyList()

  fun systemStatus(frame: String): SystemStatus? {
    val data = data(frame, 0x7A) ?: return null
    val cabinetType = data.byteAt(0) ?: return null
    // Status frames for a cabinet type outside 1..11 are rejected entirely.
    if (cabinetType !in 1..11) return null

    val flags = data.byteAt(1) ?: return null
    return SystemStatus(
      cabinetType = cabinetType,
      flags = flags,
      lightMode = data.byteAt(2) ?: return null,
      lightStartMinute = minute(data, 3),
      lightEndMinute = minute(data, 5),
      leftMode = data.byteAt(7) ?: return null,
      rightMode = data.byteAt(8) ?: return null,
      energyEnabled = flags.and(0x08) != 0,
      energyStartMinute = minute(data, 9),
      energyEndMinute = minute(data, 11),
      coolingTarget = data.byteAt(13) ?: return null,
      leftActualTemp = temperature(data.byteAt(14) ?: return null),
      heatingTarget = data.byteAt(15) ?: return null,
      rightActualTemp = temperature(data.byteAt(16) ?: return null)
    )
  }

  /**
   * Each pair of formatted digits is read as hex, packing the timestamp into seven BCD bytes, so
   * the digits "59" become 0x59.
   */
  fun time(now: Calendar): String {
    val source = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(now.time)
    val packed = ByteArray(7) { index ->
      source.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
    // Two leading slots and one trailing slot are placeholders that command overwrites with host,
    // command code and checksum.
    return command(COMMAND_TIME, byteArrayOf(0, 0) + packed + byteArrayOf(0))
  }

  fun vend(
    channel: String,
    price: Int,
    order: Int,
    signin: Signin?,
    payType: Int = QR_PAY
  ): String? {
    val target = target(channel, signin) ?: return null
    // Price and order must fit the three bytes each is written into big-endian; a price of 1500
    // becomes 00 05 DC.
    if (price !in 0..0xFFFFFF || order !in 0..0xFFFFFF) return null
    val payload = byteArrayOf(
      0,
      0,
      target.box.toByte(),
      1,
      target.channel.toByte(),
      (price shr 16).toByte(),
      (price shr 8).toByte(),
      price.toByte(),
      payType.toByte(),
      (order shr 16).toByte(),
      (order shr 8).toByte(),
      order.toByte()
    ) + ByteArray(11)
    return command(COMMAND_VEND, payload)
  }

  fun price(box: Int, channel: Int, price: Int): String? {
    if (box !in 1..255 || channel !in 1..80 || price !in 0..UShort.MAX_VALUE.toInt()) return null
    // The board takes prices in tenths, truncated by integer division, so 1234 is sent as 123 (00
    // 7B).
    val tenths = price / 10
    return command(
      COMMAND_PRICE,
      byteArrayOf(
        0,
        0,
        box.toByte(),
        channel.toByte(),
        0,
        (tenths shr 8).toByte(),
        tenths.toByte(),
        0,
        0,
        0
      )
    )
  }

  fun inventory(box: Int, channel: Int, quantity: Int): String? {
    if (box !in 1..255 || channel !in 1..80 || quantity !in 0..255) return null
    return command(
      COMMAND_INVENTORY,
      byteArrayOf(
        0,
        COMMAND_INVENTORY.toByte(),
        box.toByte(),
        channel.toByte(),
        quantity.toByte(),
        0,
        0,
        0
      )
    )
  }

  fun system(config: EasyTouchEnvironmentConfig.Cabinet): String? {
    // The sanitized copy is what gets encoded; the cabinet-type check then runs on those values.
    val value = config.sanitized()
    if (value.cabinetType !in 1..11) return null
    val control = when {
      value.energyEnabled -> 0x08
      else -> 0
    }
    val payload = byteArrayOf(
      0,
      0,
      value.cabinetType.toByte(),
      control.toByte(),
      value.lightMode.toByte()
    ) +
      clock(value.lightStartMinute) +
      clock(value.lightEndMinute) +
      byteArrayOf(value.leftMode.toByte(), value.rightMode.toByte()) +
      clock(value.energyStartMinute) +
      clock(value.energyEndMinute) +
      byteArrayOf(value.coolingTarget.toByte(), value.heatingTarget.toByte(), 0)
    return command(COMMAND_SYSTEM, payload)
  }

  fun restart(): String = systemAction(0x03)

  fun systemFlag(enabled: Boolean): String = command(COMMAND_RESTART, byteArrayOf())

  fun systemAction(code: Int): String =
    command(COMMAND_RESTART, byteArrayOf(0, 0, code.toByte(), 0, 0))

  /**
   * Works on a copy, so the caller's array is left unchanged; the checksum covers every byte
   * before the last, e.g. restart gives 76 07 03 00 plus 0x76 + 0x07 + 0x03 = 0x80.
   */
  private fun command(command: Int, port: ByteArray): String {
    val payload = port.copyOf()
    payload[0] = HOST.toByte()
    payload[1] = command.toByte()
    payload[payload.lastIndex] = checksum(payload.copyOf(payload.size - 1))
    return payload.joinToString("") {
      "%02X".format(it.toInt() and 0xFF)
    }
  }

  /**
   * Accepts a frame only when its body starts with the three-byte prefix EFEEFE, and returns the
   * rest, so data byte indices count from just after that prefix.
   */
  private fun data(hex: String, address: Int): String? {
    val payload = payload(hex, address) ?: return null
    if (!payload.startsWith("EFEEFE")) return null
    return payload.drop(6)
  }

  private fun payload(hex: String, address: Int): String? {
    val text = normalize(hex) ?: return null
    val length = incomingLengths[address] ?: return null
    // The frame must have exactly the registered length for this type and begin with that type
    // byte.
    if (text.length != length * 2 || text.take(2).toIntOrNull(16) != address) return null
    if (checksum(text.dropLast(2)) != text.takeLast(2)) return null
    return text.substring(2, text.length - 2)
  }

  /**
   * The body must be whole hex bytes, because the checksum sums it two characters at a time.
   */
  fun frame(body: String): String =
    body.uppercase(Locale.ROOT) + checksum(body)

  /**
   * The sum is masked to 8 bits by byteHex, so "7600" yields "76".
   */
  private fun checksum(text: String): String =
    (text.indices step 2).sumOf { text.substring(it, it + 2).toInt(16) }.let(::byteHex)

  private fun checksum(bytes: ByteArray): Byte =
    bytes.sumOf { it.toUByte().toInt() }.toByte()

  /**
   * Rejects anything shorter than three bytes, of odd length, or containing non-hex characters.
   */
  private fun normalize(hex: String?): String? =
    hex
      ?.replace(Regex(""), "")
      ?.uppercase(Locale.ROOT)
      ?.takeIf { value -> value.length >= 6 && value.length % 2 == 0 && value.all { it.isDigit() || it in 'A'..'F' } }

  private fun byteHex(value: Int): String =
    "%02X".format(value and 0xFF)

  /**
   * Indexes whole bytes, not characters, and returns null past the end instead of throwing.
   */
  private fun String.byteAt(index: Int): Int? {
    val start = index * 2
    if (start < 0 || start + 2 > length) return null
    return substring(start, start + 2).toIntOrNull(16)
  }

  private fun three(text: String, index: Int): Int? {
    val first = text.byteAt(index) ?: return null
    val second = text.byteAt(index + 1) ?: return null
    val third = text.byteAt(index + 2) ?: return null
    return (first shl 16) or (second shl 8) or third
  }

  private fun minute(text: String, index: Int): Int {
    // Each byte is printed as hex and re-read as decimal to undo BCD, so 0x08 0x30 gives 8 * 60 +
    // 30 = 510; a byte with digits A–F reads as 0.
    val high = text.byteAt(index)?.let { "%02X".format(it).toIntOrNull() } ?: 0
    val low = text.byteAt(index + 1)?.let { "%02X".format(it).toIntOrNull() } ?: 0
    return (high * 60 + low).coerceIn(EasyTouchEnvironmentConfig.MINUTE_RANGE)
  }

  /**
   * Inverse of minute: 510 is written as the BCD bytes 0x08 and 0x30.
   */
  private fun clock(minute: Int): ByteArray {
    val clamped = minute.coerceIn(EasyTouchEnvironmentConfig.MINUTE_RANGE)
    return byteArrayOf(
      "%02d".format(clamped / 60).toInt(16).toByte(),
      "%02d".format(clamped % 60).toInt(16).toByte()
    )
  }

  /**
   * Values above 0x80 are sign and magnitude, so 0x85 becomes -5, while 0x80 itself stays 128.
   */
  private fun temperature(value: Int): Int = if (value > 0x80) -(value - 0x80) else value
}

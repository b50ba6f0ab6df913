/*
 * Decodes hex strings from the board into typed results (startup data, system config, vend
 * results, per-channel goods and stock) and builds the replies to startup and information frames.
 * Raw input is first passed through EasyTouchCommandBuilder.normalizeFrame. It is then read in one
 * of three ways: scanning for one fixed-length frame with a given prefix and a valid checksum
 * (extractFrame and findFrames), walking it as a run of information frames (parseInfoFrames), or
 * asking EasyTouchFrameDecoder for short status frames. Field reads go through readByte, which
 * yields null instead of throwing, so a truncated or malformed frame makes a parser return null,
 * an empty list or false. The object keeps no state between calls.
 */
package com.syravio.temon_mainboard.boards.easy_touch.protocol

import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.model.ComDataBean
import java.security.MessageDigest

object EasyTouchParser {

    /**
     * Frame lengths here count hex characters, two per byte, so a status frame is 3 bytes, a poll
     * frame 16 and a startup frame 25.
     */
    private const val STATUS_FRAME_HEX_LENGTH = 6
    private const val POLL_FRAME_HEX_LENGTH = 32
    private const val STARTUP_FRAME_HEX_LENGTH = 50

    /**
     * Device types read from startup payload byte 13 in startupCabinetTypes; any other value
     * yields no cabinet types at all.
     */
    private const val DEVICE_TYPE_DRINK = 0x01
    private const val DEVICE_TYPE_FOOD = 0x11
    private const val DEVICE_TYPE_COMBINED = 0x20

    /**
     * A vend frame carrying this order number is accepted against any result frame by
     * vendResultMatchesVendFrame.
     */
    private const val ZERO_ORDER_NUMBER = "000000"
    private const val CHANNEL_GOODS_ADDRESS = "7E"
    private const val CHANNEL_INVENTORY_ADDRESS = "79"
    /**
     * Payload byte of channel 1 in a 79 frame; channel n sits at byte 7 + n - 1, so channel 48
     * lands on byte 54, the last byte of the 55-byte payload.
     */
    private const val CHANNEL_INVENTORY_OFFSET = 7
    /**
     * Number of leading startup payload bytes that are summed for the challenge answer, starting
     * with the handshake byte itself.
     */
    private const val STARTUP_CHALLENGE_SUM_BYTES = 13
    /**
     * Handshake bytes at or below this value get the plain 78 ack instead of the digest answer.
     */
    private const val STARTUP_LEGACY_ACK_MAX = 0x0F
    /**
     * Used with the next constant by startupRequestsAck73: payload byte 0 must equal this, and
     * byte 1 must be strictly greater than the next.
     */
    private const val STARTUP_ACK_73_TYPE = 0x02
    private const val STARTUP_ACK_73_MIN_VERSION = 0x15

    // 16-byte key appended to the challenge sum before hashing
    private val STARTUP_MD5_KEY = intArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    ).map { it.toByte() }.toByteArray()


    /**
     * 34 bytes including the 4-byte prefix, so after the last byte is dropped the vend result
     * payload is 29 bytes.
     */
    private const val VEND_RESULT_FRAME_HEX_LENGTH = 68
    /**
     * 22 bytes; after the prefix and the last byte there are 17 payload bytes, indexed 0 to 16 by
     * systemConfig.
     */
    private const val SYSTEM_CONFIG_FRAME_HEX_LENGTH = 44
    private const val SYSTEM_CONFIG_PREFIX = "7AEFEEFE"
    /**
     * Channels read per box from goods and inventory frames, numbered 1 to 48.
     */
    private const val CHANNELS_PER_BOX = 48

    /**
     * FRAME_VEND_RESULT becomes the protocolStateCode of a vend result status; FRAME_POLL equals
     * the first byte of every poll frame, since extractPollFrame requires the 76 prefix.
     */
    const val FRAME_ACK = 0x00
    const val FRAME_NAK = 0x15
    const val FRAME_POLL = 0x76
    const val FRAME_VEND_RESULT = 0x7C

    /**
     * One information frame kind: address is its first byte in hex and frameLength its size in hex
     * characters. carriesBox makes infoFrameBoxes report its first payload byte, and
     * createsChannelInfo does the same for channelInfoBoxes.
     */
    data class InfoFrameSpec(
        val address: String,
        val frameLength: Int,
        val carriesBox: Boolean = false,
        val createsChannelInfo: Boolean = false,
    ) {
        /**
         * The address plus three fixed bytes makes a 4-byte prefix, which is why every info parser
         * starts its payload at hex index 8.
         */
        val prefix: String = "${address}EFEEFE"
    }

    /**
     * hex is the whole frame as found, with the prefix and the last byte included; readers strip
     * them themselves.
     */
    data class InfoFrame(
        val spec: InfoFrameSpec,
        val hex: String,
    )

    data class ChannelGoods(
        val box: Int,
        val channel: Int,
        val goodsId: Int,
    )

    data class ChannelInventory(
        val box: Int,
        val channel: Int,
        val quantity: Int,
    )

    /**
     * Both times hold the decimal reading of their HHMMHHMM digits, and both actual temperatures
     * are already converted by toSignedValue.
     */
    data class SystemConfig(
        val address: Int,
        val flags: Int,
        val lightState: Int,
        val lightTime: Long,
        val leftState: Int,
        val rightState: Int,
        val energyTime: Long,
        val coolingTarget: Int,
        val leftActualTemp: Int,
        val heatingTarget: Int,
        val rightActualTemp: Int,
    )

    data class VendResult(
        val box: Int,
        val channel: Int,
        val result: Int,
    )

    // Answers the startup challenge: legacy devices get a plain ack, newer ones an MD5-derived checksum
    fun startupChallengeAck(hexData: String?): String? {
        val frame = extractStartupFrame(hexData) ?: return null

        /**
         * Drops the 4-byte prefix and the last byte, leaving a 20-byte payload from a 50-character
         * startup frame.
         */
        val inner = frame.substring(8, frame.length - 2)
        val handshakeByte = readByte(inner, 0) ?: return null
        if (handshakeByte <= STARTUP_LEGACY_ACK_MAX) {
            return EasyTouchCommandBuilder.ack("78")
        }

        /**
         * Worked: if the 13 bytes sum to 0x2A3, only the low byte 0xA3 enters the digest, followed
         * by three zero bytes and the key.
         */
        var sum = 0
        repeat(STARTUP_CHALLENGE_SUM_BYTES) { index ->
            sum += readByte(inner, index) ?: return null
        }
        val digestInput = byteArrayOf(
            sum.and(0xFF).toByte(),
            0,
            0,
            0,
        ) + STARTUP_MD5_KEY
        val digest = MessageDigest.getInstance("MD5").digest(digestInput)
        /**
         * The 16 digest bytes are added as unsigned values and kept modulo 256; a total of 0x0A is
         * padded, so the reply payload reads 780A.
         */
        val responseChecksum = digest.sumOf { it.toInt().and(0xFF) }.and(0xFF)
        val response = "78" + responseChecksum.toString(16).uppercase().padStart(2, '0')
        /**
         * The digest answer is wrapped with frame(), while the legacy branch above uses ack().
         */
        return EasyTouchCommandBuilder.frame(response)
    }

    /**
     * A missing byte 1 counts as 0 and so gives false; a missing or unreadable startup frame also
     * gives false.
     */
    fun startupRequestsAck73(hexData: String?): Boolean {
        val frame = extractStartupFrame(hexData) ?: return false
        val inner = frame.substring(8, frame.length - 2)
        return readByte(inner, 0) == STARTUP_ACK_73_TYPE &&
            (readByte(inner, 1) ?: 0) > STARTUP_ACK_73_MIN_VERSION
    }

    /**
     * Reads the 17-byte payload of a 7A frame; an address outside 1 to 20 or any unreadable field
     * gives null rather than a partial config.
     */
    fun systemConfig(hexData: String?): SystemConfig? {
        val configHex = extractFrame(hexData, SYSTEM_CONFIG_FRAME_HEX_LENGTH, SYSTEM_CONFIG_PREFIX) ?: return null
        val inner = configHex.substring(8, configHex.length - 2)

        val address = readByte(inner, 0) ?: return null
        if (address !in 1..20) {
            return null
        }

        val flags = readByte(inner, 1) ?: return null
        val lightState = readByte(inner, 2) ?: return null
        // Bytes 3 to 6 are parsed as decimal, not hex, so 08002000 reads as 8002000, and any digit
        // A to F makes the whole config null.
        val lightTime = inner.substring(6, 14).toLongOrNull() ?: return null
        val leftState = readByte(inner, 7) ?: return null
        val rightState = readByte(inner, 8) ?: return null
        // Bytes 9 to 12, read the same decimal way as the light window.
        val energyTime = inner.substring(18, 26).toLongOrNull() ?: return null
        val coolingTarget = readByte(inner, 13) ?: return null
        val leftActualTemp = toSignedValue(readByte(inner, 14) ?: return null)
        val heatingTarget = readByte(inner, 15) ?: return null
        val rightActualTemp = toSignedValue(readByte(inner, 16) ?: return null)

        return SystemConfig(
            address = address,
            flags = flags,
            lightState = lightState,
            lightTime = lightTime,
            leftState = leftState,
            rightState = rightState,
            energyTime = energyTime,
            coolingTarget = coolingTarget,
            leftActualTemp = leftActualTemp,
            heatingTarget = heatingTarget,
            rightActualTemp = rightActualTemp,
        )
    }

    /**
     * The reverse of EasyTouchCommandBuilder.systemConfig: the two time windows come back from
     * their decimal HHMMHHMM digits, and an all-zero energy window (how the builder writes a
     * disabled one) reads as disabled.
     */
    fun toEnvironmentCabinet(config: SystemConfig): EasyTouchEnvironmentConfig.Cabinet {
        // Worked: energyTime 8002000 splits into 800 and 2000, giving minutes 480 and 1200, so the
        // window is enabled; any window whose end is not after its start, 0 to 0 included, reads
        // as disabled.
        val energyStart = windowMinute(config.energyTime / 10_000)
        val energyEnd = windowMinute(config.energyTime % 10_000)
        return EasyTouchEnvironmentConfig.Cabinet(
            cabinetType = config.address,
            lightMode = config.lightState,
            lightStartMinute = windowMinute(config.lightTime / 10_000),
            lightEndMinute = windowMinute(config.lightTime % 10_000),
            leftMode = config.leftState,
            rightMode = config.rightState,
            energyEnabled = energyEnd > energyStart,
            energyStartMinute = energyStart,
            energyEndMinute = energyEnd,
            coolingTarget = config.coolingTarget,
            heatingTarget = config.heatingTarget,
        ).sanitized()
    }

    // 930 (decimal digits "0930") becomes 9 * 60 + 30 = 570.
    private fun windowMinute(hhmm: Long): Int = (hhmm / 100 * 60 + hhmm % 100).toInt()

    fun vendResult(hexData: String?): VendResult? {
        // Box is payload byte 0, channel byte 1 and the result code byte 8; the bytes between are
        // not read.
        val resultHex = extractFrame(hexData, VEND_RESULT_FRAME_HEX_LENGTH, "7CEFEEFE") ?: return null
        val inner = resultHex.substring(8, resultHex.length - 2)
        val box = readByte(inner, 0) ?: return null
        val channel = readByte(inner, 1) ?: return null
        val result = readByte(inner, 8) ?: return null
        return VendResult(box = box, channel = channel, result = result)
    }

    fun isVendResultFor(resultFrame: String?, expectedOrder: String): Boolean {
        val hex = EasyTouchCommandBuilder.normalizeFrame(resultFrame) ?: return false
        // The order number is searched for in the whole normalized input, not only inside the vend
        // result frame, so one valid result frame plus the order digits anywhere in the input is
        // enough.
        return vendResult(hex) != null && hex.contains(expectedOrder)
    }

    fun vendResultMatchesVendFrame(resultFrame: String?, vendFrame: String?): Boolean {
        // When no order number can be read from the vend frame, the result is accepted as
        // matching.
        val expectedOrder = EasyTouchCommandBuilder.vendOrderNumber(vendFrame) ?: return true
        return expectedOrder == ZERO_ORDER_NUMBER || isVendResultFor(resultFrame, expectedOrder)
    }

    /**
     * Keeps the 7E info frames and yields one entry per channel 1 to 48, goods id from payload
     * byte n and box from byte 0; a box byte of 0 drops the whole frame.
     */
    fun channelGoods(hexData: String?): List<ChannelGoods> {
        val normalized = EasyTouchCommandBuilder.normalizeFrame(hexData) ?: return emptyList()
        return parseInfoFrames(normalized, includeFeedbackFrames = true)
            .filter { it.spec.address == CHANNEL_GOODS_ADDRESS }
            .flatMap { frame ->
                val payload = frame.hex.substring(8, frame.hex.length - 2)
                val boxNumber = readByte(payload, 0)
                if (boxNumber == null || boxNumber !in 1..0xFF) {
                    emptyList()
                } else {
                    (1..CHANNELS_PER_BOX).mapNotNull { channelNumber ->
                        readByte(payload, channelNumber)?.let { goodsId ->
                            ChannelGoods(
                                box = boxNumber,
                                channel = channelNumber,
                                goodsId = goodsId,
                            )
                        }
                    }
                }
            }
    }

    /**
     * Collects the first payload byte of each frame kind marked createsChannelInfo (79, 7A, 7E,
     * 7F), in input order with duplicates kept; 0 is skipped.
     */
    fun channelInfoBoxes(hexData: String?): List<Int> {
        val normalized = EasyTouchCommandBuilder.normalizeFrame(hexData) ?: return emptyList()
        return parseInfoFrames(normalized, includeFeedbackFrames = true)
            .mapNotNull { frame ->
                if (!frame.spec.createsChannelInfo) {
                    return@mapNotNull null
                }
                frame.hex.substring(8, 10)
                    .toIntOrNull(16)
                    ?.takeIf { it in 1..0xFF }
            }
    }

    /**
     * Like channelGoods but over 79 frames, whose quantities start at CHANNEL_INVENTORY_OFFSET
     * rather than right after the box byte.
     */
    fun channelInventories(hexData: String?): List<ChannelInventory> {
        val normalized = EasyTouchCommandBuilder.normalizeFrame(hexData) ?: return emptyList()
        return parseInfoFrames(normalized, includeFeedbackFrames = true)
            .filter { it.spec.address == CHANNEL_INVENTORY_ADDRESS }
            .flatMap { frame ->
                val payload = frame.hex.substring(8, frame.hex.length - 2)
                val boxNumber = readByte(payload, 0)
                if (boxNumber == null || boxNumber !in 1..0xFF) {
                    emptyList()
                } else {
                    (1..CHANNELS_PER_BOX).mapNotNull { channelNumber ->
                        readByte(
                            payload,
                            CHANNEL_INVENTORY_OFFSET + channelNumber - 1,
                        )?.let { quantity ->
                            ChannelInventory(
                                box = boxNumber,
                                channel = channelNumber,
                                quantity = quantity,
                            )
                        }
                    }
                }
            }
    }

    // Values above 0x80 carry a sign bit: 0x80 + n means -n
    private fun toSignedValue(value: Int): Int {
        // Exactly 0x80 is not above the threshold and stays 128.
        val signed = if (value > 0x80) value - 0x80 else value
        return if (value > 0x80) -signed else signed
    }


    /**
     * Order matters: at each offset, the first spec whose prefix, length and checksum all fit
     * wins.
     */
    private val INFO_FRAME_SPECS = listOf(
        InfoFrameSpec(address = "71", frameLength = 86),
        InfoFrameSpec(address = "72", frameLength = 144, carriesBox = true),
        InfoFrameSpec(address = "73", frameLength = 184),
        InfoFrameSpec(address = "74", frameLength = 34),
        InfoFrameSpec(address = "75", frameLength = 302),
        InfoFrameSpec(address = "79", frameLength = 120, carriesBox = true, createsChannelInfo = true),
        InfoFrameSpec(address = "7A", frameLength = 44, carriesBox = true, createsChannelInfo = true),
        InfoFrameSpec(address = "7B", frameLength = 162),
        InfoFrameSpec(address = "7D", frameLength = 30),
        InfoFrameSpec(address = "7E", frameLength = 108, carriesBox = true, createsChannelInfo = true),
        InfoFrameSpec(address = "7F", frameLength = 204, carriesBox = true, createsChannelInfo = true),
    )

    /**
     * Scans left to right: a matching frame is consumed whole, otherwise the scan moves on one
     * byte, so junk between frames is skipped. Worked: two junk bytes followed by a 34-character
     * 74 frame are tried at offsets 0 and 2, then matched at 4, ending at 38. With
     * includeFeedbackFrames false, 73 frames are never matched and their bytes are passed over
     * like junk.
     */
    private fun parseInfoFrames(
        normalized: String,
        includeFeedbackFrames: Boolean,
    ): List<InfoFrame> {
        val frames = mutableListOf<InfoFrame>()
        var offset = 0

        while (offset < normalized.length) {
            val spec = INFO_FRAME_SPECS.firstOrNull { candidate ->
                (includeFeedbackFrames || candidate.address != "73") &&
                    offset + candidate.frameLength <= normalized.length &&
                    normalized.substring(offset, offset + candidate.frameLength)
                        .startsWith(candidate.prefix) &&
                    EasyTouchCommandBuilder.hasValidChecksum(
                        normalized.substring(offset, offset + candidate.frameLength),
                    )
            }

            if (spec != null) {
                frames += InfoFrame(
                    spec = spec,
                    hex = normalized.substring(offset, offset + spec.frameLength),
                )
                offset += spec.frameLength
            } else {
                // Steps two hex characters so offsets stay on byte boundaries.
                offset += 2
            }
        }

        return frames
    }

    fun extractPollFrame(hexData: String?): String? {
        return extractFrame(hexData, POLL_FRAME_HEX_LENGTH, "76")
    }

    fun extractStartupFrame(hexData: String?): String? {
        return extractFrame(hexData, STARTUP_FRAME_HEX_LENGTH, "78EFEEFE")
    }

    /**
     * Builds a new EasyTouchFrameDecoder on each call and returns the first 3-byte frame whose
     * second byte is 00 or 15, which isAckFrame and isNakFrame then tell apart.
     */
    fun findStatusFrame(hexData: String?): String? {
        val normalized = EasyTouchCommandBuilder.normalizeFrame(hexData) ?: return null
        return EasyTouchFrameDecoder().append(normalized)
            .firstOrNull { frame ->
                frame.length == STATUS_FRAME_HEX_LENGTH &&
                    (isStatus00Frame(frame) || isStatus15Frame(frame))
            }
    }

    /**
     * One ack per recognised info frame, in order, each addressed with the frame's own address; 73
     * frames are acked only when shouldAck73 is true.
     */
    fun infoFrameAcks(frame: String?, shouldAck73: Boolean): List<String> {
        val normalized = EasyTouchCommandBuilder.normalizeFrame(frame) ?: return emptyList()
        return parseInfoFrames(normalized, includeFeedbackFrames = shouldAck73)
            .map { EasyTouchCommandBuilder.ack(it.spec.address) }
    }

    /**
     * Same as channelInfoBoxes but over the carriesBox kinds (72, 79, 7A, 7E, 7F).
     */
    fun infoFrameBoxes(hexData: String?): List<Int> {
        val normalized = EasyTouchCommandBuilder.normalizeFrame(hexData) ?: return emptyList()
        return parseInfoFrames(normalized, includeFeedbackFrames = true)
            .mapNotNull { frame ->
                if (!frame.spec.carriesBox) {
                    return@mapNotNull null
                }
                frame.hex.substring(8, 10)
                    .toIntOrNull(16)
                    ?.takeIf { it in 1..0xFF }
            }
    }

    fun isAckFrame(hexData: String?): Boolean {
        return findStatusFrame(hexData)?.let(::isStatus00Frame) == true
    }

    private fun isStatus00Frame(frame: String): Boolean {
        return frame.length == STATUS_FRAME_HEX_LENGTH &&
            frame.substring(2, 4) == "00"
    }

    /**
     * Any status frame, poll frame or startup frame counts, so a 15 status frame also passes.
     */
    fun isConnectVerifyFrame(hexData: String?): Boolean {
        return findStatusFrame(hexData) != null ||
            isPollFrame(hexData) ||
            isStartupFrame(hexData)
    }

    fun isNakFrame(hexData: String?): Boolean {
        return findStatusFrame(hexData)?.let(::isStatus15Frame) == true
    }

    private fun isStatus15Frame(frame: String): Boolean {
        return frame.length == STATUS_FRAME_HEX_LENGTH &&
            frame.substring(2, 4) == "15"
    }

    fun isPollFrame(hexData: String?): Boolean {
        return extractPollFrame(hexData) != null
    }

    fun isStartupFrame(hexData: String?): Boolean {
        return extractStartupFrame(hexData) != null
    }

    fun isVendResultFrame(hexData: String?): Boolean {
        return parseVendResultStatus(hexData) != null
    }

    /**
     * Prefers a vend result's result byte; otherwise the second byte of a status frame, which can
     * only be 0 or 0x15; -1 when neither is found.
     */
    fun parseOpenResult(hexData: String?): Int {
        vendResult(hexData)?.let { return it.result }

        val statusFrame = findStatusFrame(hexData) ?: return -1
        return readByte(statusFrame, 1) ?: -1
    }

    /**
     * Checks in order: vend result, then status frame, then poll frame. For a poll frame the state
     * code is its first byte, always 0x76. The else branch returns null from parseDeviceStatus
     * itself, because apply is inline.
     */
    fun parseDeviceStatus(hexData: String?): ComDataBean.DataStatus? {
        parseVendResultStatus(hexData)?.let { return it }

        val status = findStatusFrame(hexData)
            ?: extractPollFrame(hexData)
            ?: return null
        return ComDataBean.DataStatus().apply {
            protocolStateCode = when {
                isStatus00Frame(status) || isStatus15Frame(status) ->
                    readByte(status, 1)
                isPollFrame(status) -> readByte(status, 0)
                else -> return null
            }
        }
    }

    fun parseVendResultStatus(hexData: String?): ComDataBean.DataStatus? {
        val result = vendResult(hexData) ?: return null
        return ComDataBean.DataStatus().apply {
            channelNo = result.channel
            protocolStateCode = FRAME_VEND_RESULT
            protocolCode = result.result
        }
    }

    /**
     * Reads payload bytes 13 to 16 as deviceType, card, drinks and trusses. Worked: type 0x20 with
     * card 1, drinks 2 and trusses 3 gives features 11, 9, 8, 1, 2, 3 before the final filter.
     */
    fun startupCabinetTypes(hexData: String?): List<Int> {
        val startupFrame = extractStartupFrame(hexData) ?: return emptyList()
        val inner = startupFrame.substring(8, startupFrame.length - 2)

        val deviceType = readByte(inner, 13) ?: return emptyList()
        val card = readByte(inner, 14) ?: return emptyList()
        val drinks = readByte(inner, 15) ?: return emptyList()
        val trusses = readByte(inner, 16) ?: return emptyList()
        val features = linkedSetOf<Int>()

        when (deviceType) {
            DEVICE_TYPE_DRINK -> {
                if (card == 1) features += 11
            }

            DEVICE_TYPE_FOOD -> {
                addBits(features, drinks)
            }

            DEVICE_TYPE_COMBINED -> {
                if (card == 1) features += 11
                addBits(features, drinks)
                (1..trusses.coerceAtMost(5)).forEach { features += it }
            }
        }

        // Only features listed by EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER are kept, in that list's order.
        return EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.filter { it in features }
    }

    /**
     * Adds 9, 8, 7 and 6 for the first one to four bits, so value 2 adds 9 and 8, and any value
     * above 4 acts as 4.
     */
    private fun addBits(
        features: MutableSet<Int>,
        value: Int,
    ) {
        for (bit in 1..value.coerceAtMost(4)) {
            features += 10 - bit
        }
    }

    /**
     * Normalizes the input, then returns the first window that matches the length, prefix and
     * checksum, or null.
     */
    private fun extractFrame(
        hexData: String?,
        frameLength: Int,
        prefix: String?,
    ): String? {
        val normalized = EasyTouchCommandBuilder.normalizeFrame(hexData) ?: return null

        return findFrames(
            normalized = normalized,
            frameLength = frameLength,
            prefix = prefix,
        ).firstOrNull()
    }

    /**
     * Tries every even offset, so a frame is found after leading junk; a null prefix accepts any
     * window with a valid checksum.
     */
    private fun findFrames(
        normalized: String,
        frameLength: Int,
        prefix: String?,
    ): List<String> {
        if (normalized.length < frameLength) {
            return emptyList()
        }

        val frames = mutableListOf<String>()
        for (offset in 0..(normalized.length - 1) step 2) {
            if (offset + frameLength > normalized.length) {
                break
            }

            val candidate = normalized.substring(offset, offset + frameLength)
            if (
                (prefix == null || candidate.startsWith(prefix)) &&
                EasyTouchCommandBuilder.hasValidChecksum(candidate)
            ) {
                frames += candidate
            }
        }
        return frames
    }

    /**
     * Byte n covers hex characters 2n and 2n+1; reading past the end, or hitting non-hex
     * characters, gives null instead of throwing.
     */
    private fun readByte(
        hex: String,
        byteIndex: Int,
    ): Int? {
        val start = byteIndex * 2
        val end = start + 2
        if (end > hex.length) {
            return null
        }

        return hex.substring(start, end).toIntOrNull(16)
    }
}

/** The new stack's reading of a system config frame (fields as easy_touch_v2 fills them). */
fun EasyTouchParser.toTemp(config: EasyTouchParser.SystemConfig): ComDataBean.Temp {
    // cabinetTemp and tmp1 both take the left actual temperature.
    return ComDataBean.Temp().apply {
        address = config.address
        cabinetTemp = config.leftActualTemp
        tmp1 = config.leftActualTemp
        tmp2 = config.rightActualTemp
        tmp1SetL = config.coolingTarget
        tmp1SetH = config.heatingTarget
    }
}

/** The new stack's spring status: a vend result, or the state byte of a status or poll frame. */
fun EasyTouchParser.parseSpring(hexData: String?): ComDataBean.DataStatus? = parseDeviceStatus(hexData)

/*
 * Normalizes hex strings and locates frames for a given command byte, accepting only slices whose
 * trailing CRC16 matches. findFrames scans one byte at a time, reading the command from the second
 * byte of each candidate. It tries the caller's lengths in order and jumps past each accepted
 * frame. normalize is applied both to the input and inside hasValidCrc. supportedLengths exposes
 * the per-command length table that the streaming decoder relies on.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import java.util.Locale

/**
 * 该对象负责Hex帧数据的规范化、查找与CRC校验。
 */
object Kkit808FrameCodec {
    /**
     * Anchored with ^ and $, so containsMatchIn behaves as a whole-string match here.
     */
    private val hexPattern = Regex("^[0-9A-F]+$")
    /**
     * Lengths are in bytes, and order matters: for 0x03 a 15-byte slice is tried before a 13-byte
     * one.
     */
    private val frameLengthsByCommand = mapOf(
        0x02 to intArrayOf(5),
        0x03 to intArrayOf(15, 13),
        0x05 to intArrayOf(5),
        0x06 to intArrayOf(4),
        0x07 to intArrayOf(8),
    )

    /**
    * 查找第一个指定命令且CRC校验通过的帧。
    
    * @param hexData 待查找的Hex数据。
    * @param command 要匹配的命令字节。
    * @param frameByteLengths 依次尝试的帧字节长度。
    * @return 返回第一个匹配的帧，没有时返回 null。
    */
    fun findFrame(
        hexData: String?,
        command: Int,
        vararg frameByteLengths: Int,
    ): String? {
        return findFrames(hexData, command, *frameByteLengths).firstOrNull()
    }

    /**
    * 查找所有指定命令且CRC校验通过的帧。
    
    * @param hexData 待查找的Hex数据。
    * @param command 要匹配的命令字节。
    * @param frameByteLengths 依次尝试的帧字节长度。
    * @return 返回匹配帧的列表。
    */
    fun findFrames(
        hexData: String?,
        command: Int,
        vararg frameByteLengths: Int,
    ): List<String> {
        val normalized = normalize(hexData) ?: return emptyList()
        val frames = mutableListOf<String>()
        var index = 0

        // At least two bytes are needed so the command byte at hex offset 2..4 can be read.
        while (index + 4 <= normalized.length) {
            val parsedCommand = normalized.substring(index + 2, index + 4).toIntOrNull(16)
            if (parsedCommand != command) {
                // A mismatch advances by one byte, two hex characters, so frames at any byte
                // offset are found.
                index += 2
                continue
            }

            // The first length whose slice passes the CRC wins; lengths that run past the data are
            // skipped.
            val frame = frameByteLengths.asList().firstNotNullOfOrNull { byteLength ->
                val endIndex = index + byteLength * 2
                if (endIndex > normalized.length) {
                    return@firstNotNullOfOrNull null
                }
                normalized.substring(index, endIndex).takeIf(::hasValidCrc)
            }

            if (frame == null) {
                index += 2
                continue
            }

            frames += frame
            // Skipping the whole frame keeps returned frames from overlapping.
            index += frame.length
        }

        return frames
    }

    /**
    * 校验帧末尾两个字节的CRC16是否与帧内容一致。
    
    * @param frame 待校验的帧。
    * @return CRC正确时返回 true。
    */
    fun hasValidCrc(frame: String): Boolean {
        val normalized = normalize(frame) ?: return false
        // Eight hex characters, four bytes, is the minimum: two payload bytes plus two CRC bytes.
        if (normalized.length < 8) {
            return false
        }

        // The CRC covers everything except the last two bytes and is compared, uppercased, with
        // those last four hex characters.
        val calculated = com.syravio.temon_mainboard.codec.CRC16Util.getCrc(
            com.syravio.temon_mainboard.codec.CRC16Util.calcCrc16(
                com.syravio.temon_mainboard.codec.SerialDataUtils.HexToByteArr(
                    normalized.dropLast(4),
                ),
            ),
        ).uppercase(Locale.ROOT)
        return calculated == normalized.takeLast(4)
    }

    /**
    * 去除空白并转为大写，得到规范的Hex字符串。
    
    * @param hexData 待规范化的Hex数据。
    * @return 返回规范化后的结果，无效时返回 null。
    */
    fun normalize(hexData: String?): String? {
        // Null input becomes an empty string and is then rejected.
        val normalized = hexData
            ?.replace(Regex("\\s"), "")
            ?.uppercase(Locale.ROOT)
            .orEmpty()
        return normalized.takeIf {
            // Odd lengths are rejected because they cannot form whole bytes.
            it.isNotEmpty() && it.length % 2 == 0 && hexPattern.containsMatchIn(it)
        }
    }

    /**
    * 查询命令支持的帧字节长度。
    
    * @param command 命令字节。
    * @return 返回支持的帧字节长度，未知命令返回空数组。
    */
    fun supportedLengths(command: Int): IntArray {
        // With an empty array, findFrames tries no lengths and so never returns a frame.
        return frameLengthsByCommand[command] ?: IntArray(0)
    }
}

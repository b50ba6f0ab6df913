/*
 * Builds and checks two kinds of byte frames: Modbus RTU frames for the M2301 board, closed by a
 * CRC-16 sent low byte first, and WZ packets that start with a header byte and a length byte and
 * end in an 8-bit sum. Each builder puts together a body and hands it to modbusFrame or wzPacket,
 * which append the check value. The length helpers tell a reader how many bytes a frame will take
 * once its first bytes have arrived. The parse helpers run validModbus or validWz before reading
 * any field, and hex renders frames as text. The object holds no state.
 */
package com.syravio.temon_mainboard.boards.m2301_wz_dcm1p

object M2301WzDcm1pFrames {
    const val M2301_STATUS_REGISTER: Int = 0x0003
    const val M2301_SHIPMENT_REGISTER: Int = 0x2001
    const val M2301_FUNCTION_READ_HOLDING: Int = 0x03
    const val M2301_FUNCTION_WRITE_MULTIPLE: Int = 0x10

    const val WZ_HEADER: Int = 0xAA
    const val WZ_QUERY_STATUS: Int = 0x31
    const val WZ_OUTPUT_CONTROL: Int = 0x32
    const val WZ_MODE_TIMER: Int = 0x02
    const val WZ_DIRECTION_STOP: Int = 0x00
    const val WZ_DIRECTION_FORWARD: Int = 0x01

    /**
     * Each byte becomes two uppercase hex digits with no separator, so a 7-byte frame gives a
     * 14-character string.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(unsignedByte(it)) }

    /**
     * Reads one holding register: the payload is the start register high byte, then its low byte,
     * then a quantity of 0x0001. Address 1..247 is the Modbus unicast range; any other value makes
     * require throw IllegalArgumentException.
     */
    fun m2301ReadStatus(address: Int): ByteArray {
        require(address in 1..247) { "M2301 address out of range" }
        return modbusFrame(address, M2301_FUNCTION_READ_HOLDING, byteArrayOf(
            (M2301_STATUS_REGISTER shr 8).toByte(), M2301_STATUS_REGISTER.toByte(), 0x00, 0x01
        ))
    }

    fun m2301WriteShipment(address: Int, channel: Int): ByteArray {
        require(address in 1..247) { "M2301 address out of range" }
        require(channel in 1..100) { "M2301 channel out of range" }
        return modbusFrame(
            address = address,
            function = M2301_FUNCTION_WRITE_MULTIPLE,
            payload = byteArrayOf()
        )
    }

    /**
     * The payload is start register 0x0005 followed by the channel as a big-endian 16-bit value in
     * the quantity position, so channel 3 gives 00 05 00 03.
     */
    fun m2301ReadBoxStatus(address: Int, channel: Int): ByteArray {
        require(address in 1..247) { "M2301 address out of range" }
        require(channel in 1..100) { "M2301 channel out of range" }
        return modbusFrame(address, M2301_FUNCTION_READ_HOLDING, byteArrayOf(
            0x00, 0x05, (channel shr 8).toByte(), channel.toByte()
        ))
    }

    /**
     * Returns the total frame size expected from the first bytes of a reply, or null when too few
     * bytes are in or the function code is not known. A read reply is address, function, byte
     * count, data and two CRC bytes, so a count of 2 gives 5 + 2 = 7. A write-multiple echo is
     * fixed at 8 bytes, and 0x83, the Modbus exception reply to function 0x03, is 5 bytes.
     */
    fun m2301FrameLength(buffer: ByteArray): Int? {
        if (buffer.size < 2) return null
        return when (unsignedByte(buffer[1])) {
            M2301_FUNCTION_READ_HOLDING -> {
                if (buffer.size < 3) null else 5 + unsignedByte(buffer[2])
            }
            M2301_FUNCTION_WRITE_MULTIPLE -> 8
            0x83 -> 5
            else -> null
        }
    }

    /**
     * Accepts only a 7-byte read reply from the expected address that carries exactly two data
     * bytes, and returns them in order. A bad CRC or any other mismatch gives null.
     */
    fun parseM2301Status(frame: ByteArray, address: Int): Pair<Int, Int>? {
        if (!validModbus(frame) || frame.size != 7 || unsignedByte(frame[0]) != address) return null
        if (unsignedByte(frame[1]) != M2301_FUNCTION_READ_HOLDING || unsignedByte(frame[2]) != 0x02) return null
        return unsignedByte(frame[3]) to unsignedByte(frame[4]) // state, fault
    }

    fun parseM2301BoxStatus(frame: ByteArray, address: Int): Pair<Int, Int>? {
        if (!validModbus(frame) || frame.size < 7 || unsignedByte(frame[0]) != address) return null
        if (unsignedByte(frame[1]) != M2301_FUNCTION_READ_HOLDING) return null
        val byteCount = unsignedByte(frame[2])
        // The byte count must be at least 2 and must agree with the frame size. The result pairs
        // the second data byte with the first.
        if (byteCount < 2 || frame.size != 5 + byteCount) return null
        return unsignedByte(frame[4]) to unsignedByte(frame[3])
    }

    /**
     * True only for an 8-byte echo from the given address of a write-multiple that starts at
     * register 0x2001 with a quantity of 2 registers.
     */
    fun parseM2301WriteAck(frame: ByteArray, address: Int): Boolean {
        if (!validModbus(frame) || frame.size != 8 || unsignedByte(frame[0]) != address) return false
        return unsignedByte(frame[1]) == M2301_FUNCTION_WRITE_MULTIPLE &&
            unsignedByte(frame[2]) == 0x20 &&
            unsignedByte(frame[3]) == 0x01 &&
            unsignedByte(frame[4]) == 0x00 &&
            unsignedByte(frame[5]) == 0x02
    }

    fun wzQueryStatus(address: Int): ByteArray = wzPacket(byteArrayOf(address.toByte(), WZ_QUERY_STATUS.toByte()))

    /**
     * durationMs is sent big-endian in two bytes, so only its low 16 bits survive; 1500 ms becomes
     * 05 DC.
     */
    fun wzOutputTimerForward(address: Int, durationMs: Int): ByteArray = wzPacket(byteArrayOf(
        address.toByte(),
        WZ_OUTPUT_CONTROL.toByte(),
        WZ_MODE_TIMER.toByte(),
        WZ_DIRECTION_FORWARD.toByte(),
        (durationMs shr 8).toByte(),
        durationMs.toByte()
    ))

    fun wzStop(address: Int): ByteArray = wzPacket(byteArrayOf())

    /**
     * The length byte counts the data bytes plus the checksum, so adding 2 for the header and
     * length bytes gives the full size; a status query with length byte 3 is 5 bytes.
     */
    fun wzFrameLength(buffer: ByteArray): Int? {
        if (buffer.size < 2 || unsignedByte(buffer[0]) != WZ_HEADER) return null
        return unsignedByte(buffer[1]) + 2
    }

    fun parseWzStatus(frame: ByteArray, address: Int): Int? {
        val payload = parseWz(frame, address, WZ_QUERY_STATUS) ?: return null
        return payload.getOrNull(0)?.let(::unsignedByte)
    }

    fun parseWzControlAck(frame: ByteArray, address: Int): Boolean = parseWz(frame, address, WZ_OUTPUT_CONTROL) != null

    /**
     * Expects header, length, address, command, payload and checksum. The returned payload is
     * everything between the command byte and the checksum, and it can be empty.
     */
    private fun parseWz(frame: ByteArray, address: Int, command: Int): ByteArray? {
        if (!validWz(frame) || unsignedByte(frame[2]) != address || unsignedByte(frame[3]) != command) return null
        return frame.copyOfRange(4, frame.lastIndex)
    }

    fun validWz(frame: ByteArray): Boolean {
        if (frame.size < 4 || unsignedByte(frame[0]) != WZ_HEADER) return false
        if (unsignedByte(frame[1]) + 2 != frame.size) return false
        // Sums every byte before the last, header and length included, and keeps the result to 8
        // bits.
        val checksum = (0 until frame.lastIndex).fold(0) { acc, i -> (acc + unsignedByte(frame[i])) and 0xFF }
        return checksum == unsignedByte(frame.last())
    }

    private fun wzPacket(data: ByteArray): ByteArray {
        // The length byte is the data size plus one for the checksum, which matches what
        // wzFrameLength and validWz expect.
        val packet = byteArrayOf(WZ_HEADER.toByte(), (data.size + 1).toByte()) + data
        val checksum = packet.fold(0) { acc, byte -> (acc + unsignedByte(byte)) and 0xFF }
        return packet + checksum.toByte()
    }

    private fun modbusFrame(address: Int, function: Int, payload: ByteArray): ByteArray {
        val body = byteArrayOf(address.toByte(), function.toByte()) + payload
        // The CRC covers address, function and payload, and it is appended low byte first as
        // Modbus RTU requires.
        val crc = crc16(body, body.size)
        return body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    fun validModbus(frame: ByteArray): Boolean {
        if (frame.size < 4) return false
        // Rebuilds the received CRC from the last two bytes, low byte first, and compares it with
        // one computed over every byte before them.
        val received = unsignedByte(frame[frame.size - 2]) or (unsignedByte(frame[frame.size - 1]) shl 8)
        return received == crc16(frame, frame.size - 2)
    }

    /**
     * Modbus CRC-16: start at 0xFFFF and fold in each byte, then shift right eight times, xoring
     * 0xA001 whenever a 1 bit falls out. Only the first length bytes are read.
     */
    private fun crc16(bytes: ByteArray, length: Int): Int {
        var crc = 0xFFFF
        for (i in 0 until length) {
            crc = crc xor unsignedByte(bytes[i])
            repeat(8) {
                val lsb = crc and 0x01
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor 0xA001
            }
        }
        return crc
    }

    /**
     * Maps a signed byte to 0..255, so -1 reads as 255.
     */
    private fun unsignedByte(value: Byte): Int = value.toInt() and 0xFF
}

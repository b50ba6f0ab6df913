/*
 * Builds hex command strings made of an address byte, a command code, 16 data bytes and a CRC. The
 * query, status, channel, switch and flag builders fill a data block and hand it to buildCommand,
 * which normalizes the address and pads or cuts the data. Channel commands split a global channel
 * number into a board address and a local slot using the board's aisle count.
 */
package unnamed

import java.util.Locale

object CommandBuilder {

    private const val DEFAULT_ADDRESS = 1

    private const val MAX_ADDRESS = 3

    private const val DATA_LENGTH = 16

    const val H03 = "03"

    const val H05 = "05"

    const val H07 = "07"

    const val H08 = "08"

    const val HFF = "FF"

    /**
     * Masks to the low 8 bits first, so -1 gives "FF" and 256 gives "00".
     */
    fun toHexByte(value: Int): String {
        return String.format("%02X", value and 0xFF)
    }

    fun buildCommand(
        address: Int,
        command: String,
        data: IntArray = newDataArray()
    ): String {
        val commandLine = buildString {
            append(toHexByte(normalizeAddress(address)))
            append(command.uppercase())
            data.take(DATA_LENGTH).forEach { byte ->
                append(toHexByte(byte))
            }
            // Data shorter than 16 entries is padded with "00". Longer data was already cut to 16
            // above, and its negative count here repeats zero times.
            repeat(DATA_LENGTH - data.size) {
                append("00")
            }
        }
        // The CRC covers the address, command and data bytes parsed back from the hex text. For
        // example, address 1, command 03 and zero data give "0103" plus 32 zeros before the CRC.
        val crc = Crc.toHex(Crc.compute(HexCodec3.hexToBytes(commandLine)))
        return "$commandLine$crc".uppercase()
    }

    fun buildDefaultQuery(defaultAddress: Int): String {
        return buildQueryCommand(defaultAddress)
    }

    fun buildQueryCommand(defaultAddress: Int): String {
        return buildCommand(
            address = defaultAddress,
            command = H03
        )
    }

    fun buildStatusCommand(defaultAddress: Int): String {
        return buildCommand(
            address = defaultAddress,
            command = H07
        )
    }

    fun buildChannelCommand(
        channel: String,
        runMode: Int,
        lightType: Int,
        reverseWiring: Boolean,
        boardMaxAisleCount: Int
    ): String? {
        // A lightType outside 0..2, or a channel that doesn't resolve to a board, yields null
        // instead of a command.
        if (lightType !in 0..2) {
            return null
        }
        val target = resolveChannel(
            channel = channel,
            boardMaxAisleCount = sanitizeAisleCount(boardMaxAisleCount)
        ) ?: return null
        val motorIndex = resolveMotorIndex(target.localIndex, runMode, reverseWiring)
        // Run modes 1, 3, 6 and 8 set the auto-report byte to 1, and every other mode sends 0.
        val autoReport = if (runMode == 1 || runMode == 3 || runMode == 6 || runMode == 8) {
            1
        } else {
            0
        }
        val data = newDataArray()
        // data[0] carries the zero-based slot on the target board. The command goes to the address
        // derived from the channel, not to a default address.
        data[0] = target.motorIndex
        data[1] = motorIndex
        data[2] = autoReport
        return buildCommand(
            address = target.address,
            command = H05,
            data = data
        )
    }

    fun buildSwitchCommand(
        switchIndex: Int,
        type: Int,
        defaultAddress: Int
    ): String? {
        // An out-of-range switch index or type yields null.
        if (switchIndex !in 0..6 || type !in 0..1) {
            return null
        }
        val data = newDataArray()
        data[0] = switchIndex
        data[1] = type
        return buildCommand(
            address = defaultAddress,
            command = H08,
            data = data
        )
    }

    fun buildFlagOn(defaultAddress: Int): String {
        val data = newDataArray()
        data[3] = 1
        return buildCommand(
            address = defaultAddress,
            command = H08,
            data = data
        )
    }

    fun buildFlagOff(defaultAddress: Int): String {
        // data[3] is already 0 in a new array, so this data block is all zeros.
        val data = newDataArray()
        data[3] = 0
        return buildCommand(
            address = defaultAddress,
            command = H08,
            data = data
        )
    }

    fun parseAddress(address: String?): Int {
        val normalized = address?.trim().orEmpty()
        if (normalized.isEmpty()) {
            return DEFAULT_ADDRESS
        }

        // Decimal is tried first, then hex with an optional 0x prefix. "2" gives 2, "FF" and
        // "0xff" give 255, and "10" parses as decimal 10, which normalizeAddress then turns into
        // 1.
        val parsed = normalized.toIntOrNull()
            ?: normalized.removePrefix("0x")
                .removePrefix("0X")
                .toIntOrNull(16)
            ?: return DEFAULT_ADDRESS

        return normalizeAddress(parsed)
    }

    fun normalizeAddress(address: Int): Int {
        // Addresses outside 1..3, other than 0xFF, fall back to 1.
        return if (address in 1..MAX_ADDRESS || address == 0xFF) {
            address
        } else {
            DEFAULT_ADDRESS
        }
    }

    fun sanitizeAisleCount(boardMaxAisleCount: Int): Int {
        // Counts outside 1..255 become 100.
        return if (boardMaxAisleCount in 1..255) {
            boardMaxAisleCount
        } else {
            100
        }
    }

    fun resolveChannel(channel: String, boardMaxAisleCount: Int): ChannelTarget? {
        val globalChannel = channel.trim().toIntOrNull() ?: return null
        if (globalChannel <= 0 || boardMaxAisleCount <= 0) {
            return null
        }

        // With 100 aisles per board, channel 105 gives address 104/100+1 = 2, local index
        // 104%100+1 = 5 and motor index 4. Channel 301 would give address 4 and return null.
        val address = globalChannel.minus(1).div(boardMaxAisleCount) + 1
        if (address !in 1..MAX_ADDRESS) {
            return null
        }

        val localIndex = globalChannel.minus(1).rem(boardMaxAisleCount) + 1
        val motorIndex = localIndex - 1
        if (motorIndex !in 0..255) {
            return null
        }

        return ChannelTarget(
            address = address,
            localIndex = localIndex,
            motorIndex = motorIndex
        )
    }

    fun resolveMotorIndex(
        localIndex: Int,
        runMode: Int,
        reverseWiring: Boolean
    ): Int {
        // The base value depends on run mode and wiring. Modes 5 and 6 past local index 40, and
        // modes above 6 past 60, return 0 or 12 instead. For example, mode 7 gives 2 at index 10
        // but 0 at index 65, and with reversed wiring it gives 10 and 12.
        val baseIndex = when (runMode) {
            2, 3 -> if (reverseWiring) 10 else 2
            4 -> if (reverseWiring) 12 else 0
            7, 8 -> if (reverseWiring) 10 else 2
            else -> if (reverseWiring) 11 else 3
        }

        if ((runMode == 5 || runMode == 6) && localIndex > 40) {
            return if (reverseWiring) 12 else 0
        }

        if (runMode > 6 && localIndex > 60) {
            return if (reverseWiring) 12 else 0
        }

        return baseIndex
    }

    fun newDataArray(): IntArray {
        return IntArray(DATA_LENGTH)
    }

    data class ChannelTarget(
        val address: Int,
        val localIndex: Int,
        val motorIndex: Int
    )
}

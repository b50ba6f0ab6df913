/*
 * Builds command frames as strings by filling a 16-element data buffer and passing address,
 * command code and data to CommandBuilder, then applying SaltedCrcCalculator when crcMode is
 * SALTED. Query and config frames turn a 1-based channel number into a board address and motor
 * index through parseTarget, after clamping the per-board channel count. Builders return null on
 * out-of-range or missing input instead of throwing.
 */
package unnamed

object FrameBuilder {

    /**
     * Command codes passed to CommandBuilder; H08 serves the enable, disable and switch frames,
     * which differ only in their data bytes.
     */
    const val H01 = "01"
    const val H03 = "03"
    const val H05 = "05"
    const val H07 = "07"
    const val H08 = "08"
    const val H10 = "10"

    private const val DATA_LENGTH = 16
    private const val DEFAULT_ADDRESS = 1
    private const val MAX_ADDRESS = 3
    private fun newDataBuffer(): IntArray = IntArray(DATA_LENGTH)

    private fun buildFrame(
        address: Int,
        command: String,
        data: IntArray = newDataBuffer(),
        crcMode: SaltMode,
    ): String {
        val plain = CommandBuilder.buildCommand(address, command, data)
        return when (crcMode) {
            SaltMode.PLAIN -> plain
            SaltMode.SALTED -> SaltedCrcCalculator.computeSaltedCrc(plain)
        }
    }

    fun buildEnableFrame(defaultAddress: Int = DEFAULT_ADDRESS, crcMode: SaltMode = SaltMode.PLAIN): String {
        val data = newDataBuffer()
        // Enable and disable differ only here: data[3] is 1 versus 0.
        data[3] = 1
        return buildFrame(defaultAddress, H08, data, crcMode)
    }

    fun buildDisableFrame(defaultAddress: Int = DEFAULT_ADDRESS, crcMode: SaltMode = SaltMode.PLAIN): String {
        val data = newDataBuffer()
        data[3] = 0
        return buildFrame(defaultAddress, H08, data, crcMode)
    }

    fun buildStartFrame(defaultAddress: Int = DEFAULT_ADDRESS, crcMode: SaltMode = SaltMode.PLAIN): String =
        buildFrame(defaultAddress, H01, crcMode = crcMode)

    fun buildQueryFrame(
        channel: String,
        boardMaxAisleCount: Int = 100,
        crcMode: SaltMode = SaltMode.PLAIN,
    ): String? {
        // An unparsable or out-of-range channel gives null; channel "150" with 100 channels per
        // board targets address 2.
        val target = parseTarget(channel, clampAisleCount(boardMaxAisleCount)) ?: return null
        return buildFrame(target.address, H03, crcMode = crcMode)
    }

    fun buildVersionFrame(defaultAddress: Int = DEFAULT_ADDRESS, crcMode: SaltMode = SaltMode.PLAIN): String =
        buildFrame(defaultAddress, H07, crcMode = crcMode)

    fun buildCommand10Frame(defaultAddress: Int = DEFAULT_ADDRESS, crcMode: SaltMode = SaltMode.PLAIN): String =
        buildFrame(defaultAddress, H10, crcMode = crcMode)

    fun buildSwitchFrame(
        switchIndex: Int,
        type: Int,
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: SaltMode = SaltMode.PLAIN,
    ): String? {
        // Switch indices outside 0..6 and types other than 0 or 1 give null.
        if (switchIndex !in 0..6) return null
        if (type !in 0..1) return null
        val data = newDataBuffer()
        data[0] = switchIndex
        data[1] = type
        return buildFrame(defaultAddress, H08, data, crcMode)
    }

    fun buildConfigFrame(
        channel: String,
        config: HardwareConfig,
        boardMaxAisleCount: Int = 100,
        crcMode: SaltMode = SaltMode.PLAIN,
    ): String? {
        val target = parseTarget(channel, clampAisleCount(boardMaxAisleCount)) ?: return null
        // A config that is not normalized, or lacks a motor type, light-curtain index or strategy
        // code, yields null before any frame is built.
        if (!config.isNormalized) return null
        val data = newDataBuffer()
        data[0] = target.motorIndex
        val motorType = config.motorTypeValue ?: return null
        data[1] = motorType
        val lightCurtainIndex = config.lightCurtainIndex ?: return null
        data[2] = lightCurtainIndex
        // data[3] carries the micro-switch delay only when isMicroDelay is set; data[4] stays 0.
        data[3] = if (config.isMicroDelay) config.microSwitchDelay else 0
        val strategyCode = config.strategyCode ?: return null
        data[5] = strategyCode
        data[6] = config.effectiveActionTime
        return buildFrame(target.address, H05, data, crcMode)
    }

    // Channels are numbered from 1; each board address holds boardMaxAisleCount consecutive channels.
    private fun parseTarget(channel: String, boardMaxAisleCount: Int): ChannelTarget? {
        val ch = channel.trim().toIntOrNull() ?: return null
        if (ch <= 0 || boardMaxAisleCount <= 0) return null
        val saleIndex0 = ch - 1
        // Channel 250 with 100 per board gives index 249, address 249 / 100 + 1 = 3 and motor
        // index 49; channel 301 gives address 4 and is rejected.
        val address = saleIndex0 / boardMaxAisleCount + 1
        if (address !in 1..MAX_ADDRESS) return null
        // The + 1 - 1 cancels out, leaving the 0-based position within the board.
        val motorIndex = (ch - 1) % boardMaxAisleCount + 1 - 1
        if (motorIndex !in 0..255) return null
        return ChannelTarget(address, motorIndex)
    }

    /**
     * Counts outside 1..255, including 0 and negatives, fall back to 100.
     */
    private fun clampAisleCount(boardMaxAisleCount: Int): Int =
        if (boardMaxAisleCount in 1..255) {
            boardMaxAisleCount
        } else {
            100
        }

    data class ChannelTarget(val address: Int, val motorIndex: Int)
}

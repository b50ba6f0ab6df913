/*
 * Builds hex command strings for board address 1 through SerialDataHex.build, passing the address,
 * a command name and a numeric argument as text. Channel commands validate the aisle first and
 * return null on bad input.
 */
package unnamed

object SerialCommands {
    private const val FIXED_PCB_ADD = 1
    private const val CHANNEL_OPEN_OFFSET = 10
    private const val MAX_LOCAL_AISLE = 99

    data class ChannelTarget(
        val channelOpenValue: Int,
    )

    // Maps a local aisle number (0..99) to the board's channel-open value.
    fun parseChannel(channel: String): ChannelTarget? {
        val local = channel.trim().toIntOrNull() ?: return null
        if (local !in 0..MAX_LOCAL_AISLE) return null
        /**
         * For example, " 7 " trims to 7 and becomes 17, while 100 or non-numeric text gives null.
         */
        return ChannelTarget(channelOpenValue = local + CHANNEL_OPEN_OFFSET)
    }

    fun buildChannelOpen(chNum: String): String? {
        val target = parseChannel(chNum) ?: return null
        return SerialDataHex.build(
            FIXED_PCB_ADD.toString(),
            "Channelopen",
            target.channelOpenValue.toString(),
        )
    }

    fun buildChannelStatus(channel: String, lightType: Int): String? {
        val target = parseChannel(channel) ?: return null
        // With lightType 0, channel-open status is asked for with the offset value, so aisle 5
        // sends 15; any other lightType reads the light sensor with lightType itself, though the
        // aisle must still parse.
        val selector = if (lightType == 0) target.channelOpenValue.toString() else lightType.toString()
        val command = if (lightType == 0) "ChannelopenStatus" else "ReadLightSensor"
        return SerialDataHex.build(
            FIXED_PCB_ADD.toString(),
            command,
            selector,
        )
    }

    fun buildReadVersion(): String = SerialDataHex.build(
        FIXED_PCB_ADD.toString(),
        "Readversion",
        "1",
    )

    fun buildReadRelay3(): String = SerialDataHex.build(
        FIXED_PCB_ADD.toString(),
        "Relay3",
        "1",
    )

    fun buildRelay1Command(type: Int): String = SerialDataHex.build(
        FIXED_PCB_ADD.toString(),
        "Relay1",
        (if (type == 0) 2 else type).toString(),
    )
}

/*
 * Builds S427 command frames as hex strings, all addressed to board 1, by handing a command name
 * and a value string to S427Command.getSerialDataHEX. Channel-based commands first pass the
 * caller's channel text through resolveBusinessChannel, which returns null for bad input so the
 * public method returns null too. Version, lock and restart frames need no channel and never
 * return null.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.s427

import com.syravio.temon_mainboard.codec.S427Command

object S427CommandBuilder {
    private const val FIXED_PCB_ADD = 1
    private const val MAX_LOCAL_AISLE = 99
    private const val CHANNEL_OPEN_OFFSET = 10

    data class ChannelTarget(val channelOpenValue: Int)

    /**
     * Trims and parses the text, accepts only 0 to 99, and adds 10. For example "5" gives 15, " 7
     * " gives 17, and "100" or "a" give null.
     */
    private fun resolveBusinessChannel(channel: String): ChannelTarget? {
        val localChannel = channel.trim().toIntOrNull() ?: return null
        if (localChannel !in 0..MAX_LOCAL_AISLE) return null
        return ChannelTarget(localChannel + CHANNEL_OPEN_OFFSET)
    }

    fun openChannel(chNum: String): String? {
        val target = resolveBusinessChannel(chNum) ?: return null
        return S427Command.getSerialDataHEX(
            FIXED_PCB_ADD.toString(),
            "Channelopen",
            target.channelOpenValue.toString()
        )
    }

    /**
     * The channel is resolved before lightType is checked, so an invalid channel returns null even
     * when a light-sensor read is requested.
     */
    fun readSpring(channel: String, lightType: Int): String? {
        val target = resolveBusinessChannel(channel) ?: return null
        // When lightType is 0, the frame reads the open status of the resolved channel. Any other
        // lightType is sent as the value of a light-sensor read, and the channel is ignored.
        return if (lightType == 0) {
            S427Command.getSerialDataHEX(
                FIXED_PCB_ADD.toString(),
                "ChannelopenStatus",
                target.channelOpenValue.toString()
            )
        } else {
            S427Command.getSerialDataHEX(
                FIXED_PCB_ADD.toString(),
                "ReadLightSensor",
                lightType.toString()
            )
        }
    }

    fun readVersion(): String {
        return S427Command.getSerialDataHEX(FIXED_PCB_ADD.toString(), "Readversion", "1")
    }

    fun openLock(type: Int): String {
        // Type 0 becomes 2 and every other value is sent unchanged.
        val openType = if (type == 0) 2 else type
        return S427Command.getSerialDataHEX(FIXED_PCB_ADD.toString(), "Relay1", openType.toString())
    }

    fun restart(): String {
        return S427Command.getSerialDataHEX(FIXED_PCB_ADD.toString(), "Relay3", "1")
    }
}

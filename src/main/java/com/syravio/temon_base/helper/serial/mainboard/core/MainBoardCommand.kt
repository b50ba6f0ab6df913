/*
 * Models every board instruction as a MainBoardCommand value, which MainBoardProtocol.encode turns
 * into hex frames and plan wraps in a CommandPlan. Actions without arguments are singleton
 * objects. Actions with arguments are data classes, so two commands with equal fields compare
 * equal. Their defaults match those of the MainBoard methods.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_mainboard.core.Adh815ConfigItem

/**
 * Keeps the value only when it lies in 1..255. For example, 0 (the default boardCapacity) and 256
 * both give null, while 24 stays 24.
 */
fun Int.validBoardCapacityOrNull(): Int? {
    return takeIf { it in 1..255 }
}

sealed class MainBoardCommand {
    object ReadVersion : MainBoardCommand()
    object Restart : MainBoardCommand()
    data class OpenChannel(
        val channel: String,
        val chType: Int,
        val lightType: Int,
        val price: Long = 0L,
        val payType: Int = 0,
        val orderNo: String? = null,
        val runMode: Int = 0,
        val reverseWiring: Boolean = false,
        val boardCapacity: Int = 0,
        val m102Config: M102HardwareConfig = M102HardwareConfig(),
        val adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
        val tcnConfig: TcnHardwareConfig = TcnHardwareConfig(),
    ) : MainBoardCommand()

    data class ReadSpring(
        val channel: String,
        val lightType: Int,
        val boardCapacity: Int = 0,
        val tcnConfig: TcnHardwareConfig = TcnHardwareConfig(),
    ) : MainBoardCommand()

    data class WriteChannelInventories(val inventories: List<ChannelInventory>) : MainBoardCommand()

    object OpenDeviceDoor : MainBoardCommand()
    data class OpenSwitch(val switchIndex: Int, val type: Int, val address: Int = 1) : MainBoardCommand()
    object OpenLock : MainBoardCommand()
    object CloseLock : MainBoardCommand()
    object LightOpen : MainBoardCommand()
    object LightRead : MainBoardCommand()
    object LightClose : MainBoardCommand()
    /**
     * Carries no address: readTempsPlan uses it for address 1 and ReadTempAddress for every higher
     * address.
     */
    object ReadTemp : MainBoardCommand()
    data class ReadTemps(val maxAddress: Int = 1) : MainBoardCommand()
    data class ReadTempAddress(val address: Int = 1) : MainBoardCommand()
    data class ReadHumidity(val address: Int = 1) : MainBoardCommand()
    data class ReadAdh815Config(val address: Int = 1) : MainBoardCommand()
    data class WriteAdh815Config(
        val address: Int = 1,
        val item: Adh815ConfigItem,
        val value: Int,
    ) : MainBoardCommand()
    data class WriteAdh815RunMode(
        val address: Int = 1,
        val modeHex: String,
    ) : MainBoardCommand()
    data class WriteAdh815Temp(val address: Int = 1, val type: Int, val value: Int) : MainBoardCommand()
    data class OpenAdh815MergedChannel(
        val channel: String,
        val peerChannel: String? = null,
        val boardCapacity: Int = 0,
    ) : MainBoardCommand()
}

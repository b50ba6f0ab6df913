/*
 * Defines the command objects that callers build for a board, with one sealed subtype per
 * operation. Operations without parameters are singleton objects, and the others are data classes
 * whose defaults match the ones in MainBoard. Because the hierarchy is sealed, a when over
 * MainBoardCommand can be checked for exhaustiveness. The extension function narrows a raw Int to
 * the board capacity range.
 */
package com.syravio.temon_mainboard.core

/**
 * Returns the receiver only when it lies in 1..255, otherwise null. For example, 48 gives 48. Both
 * 0, the default boardCapacity of OpenChannel, ReadSpring and OpenAdh815MergedChannel, and 256
 * give null.
 */
fun Int.validBoardCapacityOrNull(): Int? {
    return takeIf { it in 1..255 }
}


sealed class MainBoardCommand {

    object ReadVersion : MainBoardCommand()

    object Restart : MainBoardCommand()

    /**
     * Carries every openChannel parameter with the same defaults. It adds targetBoardAddress
     * (default 1) and targetLockNo (default 0), which MainBoard.openChannel(command) does not
     * forward.
     */
    data class OpenChannel(
        val channel: String,
        val chType: Int,
        val lightType: Int,
        val runMode: Int = 0,
        val reverseWiring: Boolean = false,
        val boardCapacity: Int = 0,
        val m102Config: M102HardwareConfig = M102HardwareConfig(),
        val adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
        val tcnConfig: TcnHardwareConfig = TcnHardwareConfig(),
        val priceCents: Long? = null,
        val paymentType: Int? = null,
        val targetBoardAddress: Int = 1,
        val targetLockNo: Int = 0
    ) : MainBoardCommand()

    /**
     * Mirrors readSpring's parameters and adds the same two target fields as OpenChannel, with the
     * same defaults.
     */
    data class ReadSpring(
        val channel: String,
        val lightType: Int,
        val boardCapacity: Int = 0,
        val tcnConfig: TcnHardwareConfig = TcnHardwareConfig(),
        val targetBoardAddress: Int = 1,
        val targetLockNo: Int = 0
    ) : MainBoardCommand()

    /**
     * Writes stock quantities into the board's inventory table.
     */
    data class WriteChannelInventories(
        val inventories: List<ChannelInventory>
    ) : MainBoardCommand()

    /**
     * Writes product prices into the board's price table.
     */
    data class WriteChannelPrices(
        val prices: List<ChannelPrice>
    ) : MainBoardCommand()

    object OpenDeviceDoor : MainBoardCommand()

    object OpenMachineDoor : MainBoardCommand()

    object CloseMachineDoor : MainBoardCommand()

    data class OpenSwitch(
        val switchIndex: Int,
        val type: Int,
        val address: Int = 1
    ) : MainBoardCommand()

    /**
     * Defaults to the single switch index 0, matching the defaults of MainBoard.openLock and
     * closeLock. CloseLock below uses the same default.
     */
    data class OpenLock(
        val switchIndexes: Set<Int> = setOf(0)
    ) : MainBoardCommand()

    data class CloseLock(
        val switchIndexes: Set<Int> = setOf(0)
    ) : MainBoardCommand()

    object LightOpen : MainBoardCommand()

    object LightRead : MainBoardCommand()

    object LightClose : MainBoardCommand()

    /**
     * ReadTemp carries no address. ReadTempAddress and ReadTemps take an address and a maxAddress
     * respectively, and both default to 1.
     */
    object ReadTemp : MainBoardCommand()

    data class ReadTemps(
        val maxAddress: Int = 1
    ) : MainBoardCommand()

    data class ReadTempAddress(
        val address: Int = 1
    ) : MainBoardCommand()

    data class ReadHumidity(
        val address: Int = 1
    ) : MainBoardCommand()

    data class ReadAdh815Config(
        val address: Int = 1
    ) : MainBoardCommand()

    data class WriteAdh815Config(
        val address: Int = 1,
        val item: Adh815ConfigItem,
        val value: Int
    ) : MainBoardCommand()

    data class WriteAdh815RunMode(
        val address: Int = 1,
        val modeHex: String
    ) : MainBoardCommand()

    data class WriteAdh815Temp(
        val address: Int = 1,
        val type: Int,
        val value: Int
    ) : MainBoardCommand()

    /**
     * Opens an ADH815 channel together with an optional peer channel.
     */
    data class OpenAdh815MergedChannel(
        val channel: String,
        val peerChannel: String? = null,
        val boardCapacity: Int = 0
    ) : MainBoardCommand()
}

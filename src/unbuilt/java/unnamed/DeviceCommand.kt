/*
 * Models each request that can be sent to a device board as a closed set of command types, so a
 * when over DeviceCommand can be checked for exhaustiveness. Requests without arguments are
 * singleton objects, and requests with arguments are data classes, which gives them value equality
 * and copy.
 */
package unnamed

sealed class DeviceCommand {
    object ReadBoardStatus : DeviceCommand()
    object ReadChannelStatus : DeviceCommand()

    /**
     * Every OpenChannel carries all three config objects together, whichever of them the handling
     * code reads.
     */
    data class OpenChannel(
        val channel: String,
        val chType: Int,
        val lightType: Int,
        val runMode: Int,
        val reverseWiring: Boolean,
        val boardCapacity: Int,
        val m102Config: HardwareConfig,
        val adh815Config: MachineSettings,
        val tcnConfig: TcnConfig
    ) : DeviceCommand()

    data class ReadSpring(
        val channel: String,
        val lightType: Int,
        val boardCapacity: Int,
        val tcnConfig: TcnConfig
    ) : DeviceCommand()

    data class WriteChannelInventories(
        val inventories: List<ChannelInventory>
    ) : DeviceCommand()

    object CloseAllChannels : DeviceCommand()

    data class OpenSwitch(
        val switchIndex: Int,
        val type: Int,
        val address: Int
    ) : DeviceCommand()

    /**
     * With no argument, this targets switch index 0 alone, and being a Set it holds each index at
     * most once.
     */
    data class OpenLock(
        val switchIndexes: Set<Int> = setOf(0)
    ) : DeviceCommand()

    data class CloseLock(
        val switchIndexes: Set<Int> = setOf(0)
    ) : DeviceCommand()

    object ResetBoard : DeviceCommand()
    object ReadLockStatus : DeviceCommand()
    object ReadConfig : DeviceCommand()
    object ReadInventory : DeviceCommand()
    data class ReadTemps(val maxAddress: Int = 1) : DeviceCommand()
    data class ReadTempAddress(val address: Int = 1) : DeviceCommand()
    data class ReadHumidity(val address: Int = 1) : DeviceCommand()
    data class ReadAdh815Config(val address: Int = 1) : DeviceCommand()
    data class WriteAdh815Config(val address: Int, val item: MotorSetting, val value: Int) : DeviceCommand()
    data class WriteAdh815RunMode(val address: Int, val modeHex: String) : DeviceCommand()
    data class WriteAdh815Temp(val address: Int, val type: Int, val value: Int) : DeviceCommand()
    /**
     * peerChannel is nullable, so a merged open can be built with no peer channel.
     */
    data class OpenAdh815MergedChannel(
        val channel: String,
        val peerChannel: String?,
        val boardCapacity: Int
    ) : DeviceCommand()
}

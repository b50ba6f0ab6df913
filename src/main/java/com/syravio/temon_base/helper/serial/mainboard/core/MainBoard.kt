/*
 * Declares the single entry point that business code uses to drive a hardware mainboard. Each
 * action method returns a BoardCommandResult, and capabilities, profile and port describe the
 * bound board and its serial port. A caller sends with an action method, then decodes the hex
 * reply with the matching parse method into a ComDataBean value or an Int. Default bodies cover
 * single-channel inventory writes, context-aware spring parsing and passive ACKs, so an
 * implementation need not provide them.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.core.Adh815ConfigItem
import com.syravio.temon_base.helper.serial.ComDataBean

/**
 * 上层业务调用的硬件主板统一入口。
 *
 * 职责边界：
 * - 只负责“发送什么指令 / 能力是否支持 / 返回结构化结果”。
 */
interface MainBoard {
    /** 当前主板协议能力。 */
    val capabilities: BoardCapabilities

    /** 当前主板的串口配置快照。 */
    val profile: BoardProfile

    /** 当前主板所绑定的串口；未配置时为 null。 */
    val port: String?

    fun readVersion(): BoardCommandResult

    /**
     * Wraps the single channel and quantity in a one-element list and delegates, so
     * implementations only have to handle the list form.
     */
    fun setChannelInventory(channel: String, quantity: Int): BoardCommandResult =
        setChannelInventories(listOf(ChannelInventory(channel, quantity)))

    fun setChannelInventories(inventories: List<ChannelInventory>): BoardCommandResult

    /**
     * 只读查询给定货道的库存状态，不触发出货。
     * [channel] 可以是 "01"（弹簧）或 "10"（传送带）。
     */
    fun readSpring(channel: String, boardCapacity: Int = 0, tcnConfig: TcnHardwareConfig = TcnHardwareConfig()): BoardCommandResult

    /**
     * Only channel, chType and lightType are required. The defaults give zero price, payType and
     * runMode, a null orderNo, no reverse wiring, boardCapacity 0 and default hardware configs.
     */
    fun openChannel(
        channel: String,
        chType: Int,
        lightType: Int,
        price: Long = 0L,
        payType: Int = 0,
        orderNo: String? = null,
        runMode: Int = 0,
        reverseWiring: Boolean = false,
        boardCapacity: Int = 0,
        m102Config: M102HardwareConfig = M102HardwareConfig(),
        adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
        tcnConfig: TcnHardwareConfig = TcnHardwareConfig(),
    ): BoardCommandResult

    /**
     * boardCapacity defaults to 0, which validBoardCapacityOrNull turns into null because it is
     * outside 1..255.
     */
    fun openAdh815MergedChannel(
        channel: String,
        peerChannel: String? = null,
        boardCapacity: Int = 0,
    ): BoardCommandResult

    fun closeLock(): BoardCommandResult

    fun openLock(): BoardCommandResult

    fun lightOpen(): BoardCommandResult

    fun lightClose(): BoardCommandResult

    fun lightRead(): BoardCommandResult

    fun readTemp(address: Int = 1): BoardCommandResult

    /**
     * maxAddress is an upper bound: the protocol's readTempsPlan walks addresses 1..maxAddress, so
     * the default reads only address 1.
     */
    fun readTemps(maxAddress: Int = 1): BoardCommandResult

    fun readHumidity(address: Int = 1): BoardCommandResult

    /** 读取 ADH815 全量配置数据。 */
    fun readAdh815Config(address: Int = 1): BoardCommandResult

    fun writeAdh815Config(
        address: Int = 1,
        item: Adh815ConfigItem,
        value: Int,
    ): BoardCommandResult

    fun writeAdh815RunMode(
        address: Int = 1,
        modeHex: String,
    ): BoardCommandResult

    fun writeAdh815Temp(
        address: Int = 1,
        type: Int,
        value: Int,
    ): BoardCommandResult

    /**
     * Keys are board addresses and values say whether that board's light is enabled.
     */
    fun writeBoardLightConfig(enabledByAddress: Map<Int, Boolean>): BoardCommandResult

    fun writeOnboardTempConfig(config: OnboardTempConfig): BoardCommandResult

    fun writeEasyTouchEnvironmentConfig(config: EasyTouchEnvironmentConfig): BoardCommandResult

    fun openDeviceDoor(): BoardCommandResult

    fun openSwitch(switchIndex: Int, type: Int, address: Int = 1): BoardCommandResult

    fun restart(): BoardCommandResult

    fun parseVersion(hexData: String?): ComDataBean.Version?

    fun parseSpring(hexData: String?): ComDataBean.DataStatus?

    fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        parseSpring(hexData)

    /**
     * Returns a plain Int, not a nullable bean; the protocol's isValidPassiveFrame counts only
     * values of 0 or more as a recognised reply.
     */
    fun parseOpenResult(hexData: String?): Int

    fun parseLight(hexData: String?): Int

    fun parseTemp(hexData: String?): ComDataBean.Temp?

    fun parseHumidity(hexData: String?): ComDataBean.Humidity?

    fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config?

    fun passiveAcks(hexData: String?): List<String> = emptyList()
}

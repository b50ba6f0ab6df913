/*
 * Defines the contract that every board driver implements. Each operation (vending, locks, doors,
 * lights, temperature and humidity reads, configuration writes and restart) returns a
 * BoardCommandResult, and parser methods turn reply hex strings into ComDataBean values or Ints.
 * The openChannel and readSpring overloads that take a MainBoardCommand unpack the command's
 * fields into the parameter-list versions. Some members have default bodies: no passive acks,
 * no-op cancel and release, an immediate SENT from await, and UNSUPPORTED for prices. A driver
 * overrides these only when it needs different behaviour.
 */
package com.syravio.temon_mainboard.core

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.model.ComDataBean

interface MainBoard {
    val profile: BoardProfile
    val capabilities: BoardCapabilities
    val port: String?

    // 售货机函数
    fun openChannel(
        channel: String,
        chType: Int,
        lightType: Int,
        runMode: Int = 0,
        reverseWiring: Boolean = false,
        boardCapacity: Int = 0,
        m102Config: M102HardwareConfig = M102HardwareConfig(),
        adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
        tcnConfig: TcnHardwareConfig = TcnHardwareConfig(),
        priceCents: Long? = null,
        paymentType: Int? = null
    ): BoardCommandResult

    /**
     * Copies the command's fields one by one into the parameter form. OpenChannel's
     * targetBoardAddress and targetLockNo have no matching parameter, so this overload does not
     * forward them.
     */
    fun openChannel(command: MainBoardCommand.OpenChannel): BoardCommandResult {
        return openChannel(
            channel = command.channel,
            chType = command.chType,
            lightType = command.lightType,
            runMode = command.runMode,
            reverseWiring = command.reverseWiring,
            boardCapacity = command.boardCapacity,
            m102Config = command.m102Config,
            adh815Config = command.adh815Config,
            tcnConfig = command.tcnConfig,
            priceCents = command.priceCents,
            paymentType = command.paymentType
        )
    }

    /**
     * The default returns an empty list for every input, null included, so a driver that does not
     * override it yields no acks.
     */
    fun passiveAcks(hexData: String?): List<String> = emptyList()

    fun openAdh815MergedChannel(
        channel: String,
        peerChannel: String? = null,
        boardCapacity: Int = 0
    ): BoardCommandResult

    /**
     * These defaults let a driver without asynchronous command tracking ignore them.
     * cancelActiveCommand and release do nothing, and awaitCommandCompletion returns SENT at once
     * without suspending.
     */
    fun cancelActiveCommand() {}

    suspend fun awaitCommandCompletion(): BoardCommandResult = BoardCommandResult.SENT

    fun release() {}

    fun readSpring(
        channel: String,
        lightType: Int = 0,
        boardCapacity: Int = 0,
        tcnConfig: TcnHardwareConfig = TcnHardwareConfig()
    ): BoardCommandResult

    /**
     * Unpacks ReadSpring the same way as the OpenChannel overload. ReadSpring's targetBoardAddress
     * and targetLockNo are likewise not passed on.
     */
    fun readSpring(command: MainBoardCommand.ReadSpring): BoardCommandResult {
        return readSpring(
            channel = command.channel,
            lightType = command.lightType,
            boardCapacity = command.boardCapacity,
            tcnConfig = command.tcnConfig
        )
    }

    fun parseSpring(hexData: String?): ComDataBean.DataStatus?

    fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        // The context is dropped by default, so the result equals the single-argument parse. A
        // driver that needs per-vend details must override this overload.
        return parseSpring(hexData)
    }

    fun parseLight(hexData: String?): Int

    fun parseOpenResult(hexData: String?): Int

    fun parseVersion(hexData: String?): ComDataBean.Version?

    fun parseTemp(hexData: String?): ComDataBean.Temp?

    fun parseHumidity(hexData: String?): ComDataBean.Humidity?

    fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config?

    fun readAdh815Config(address: Int = 1): BoardCommandResult

    fun writeAdh815Temp(address: Int = 1, type: Int, value: Int): BoardCommandResult

    fun writeAdh815RunMode(address: Int = 1, modeHex: String): BoardCommandResult

    fun writeAdh815Config(address: Int = 1, item: Adh815ConfigItem, value: Int): BoardCommandResult

    fun readTemp(address: Int = 1): BoardCommandResult

    fun readTemps(maxAddress: Int = 1): BoardCommandResult

    fun readHumidity(address: Int = 1): BoardCommandResult

    fun writeOnboardTempConfig(config: OnboardTempConfig): BoardCommandResult

    fun writeEasyTouchEnvironmentConfig(config: EasyTouchEnvironmentConfig): BoardCommandResult

    fun readVersion(): BoardCommandResult

    fun openLock(switchIndexes: Set<Int> = setOf(0)): BoardCommandResult

    fun closeLock(switchIndexes: Set<Int> = setOf(0)): BoardCommandResult

    fun openMachineDoor(): BoardCommandResult

    fun closeMachineDoor(): BoardCommandResult

    fun openDeviceDoor(): BoardCommandResult

    fun lightOpen(): BoardCommandResult

    fun lightClose(): BoardCommandResult

    fun lightRead(): BoardCommandResult

    fun writeBoardLightConfig(enabledByAddress: Map<Int, Boolean>): BoardCommandResult

    /**
     * onComplete defaults to null, so callers that only want the returned result can leave it out.
     */
    fun writeRunModeConfig(
        runModesByChannel: Map<Int, Int>,
        onComplete: ((BoardCommandResult) -> Unit)? = null
    ): BoardCommandResult

    /**
     * Returns UNSUPPORTED without sending anything unless a driver overrides it.
     * setChannelInventories, by contrast, has no default and must be implemented.
     */
    fun setChannelPrices(prices: List<ChannelPrice>): BoardCommandResult =
        BoardCommandResult.UNSUPPORTED

    fun setChannelInventories(inventories: List<ChannelInventory>): BoardCommandResult

    /**
     * Wraps the single pair in a one-element list, so the driver's batch method handles both
     * forms. For example, setChannelInventory("12", 3) becomes
     * setChannelInventories(listOf(ChannelInventory("12", 3))).
     */
    fun setChannelInventory(channel: String, quantity: Int): BoardCommandResult =
        setChannelInventories(listOf(ChannelInventory(channel, quantity)))

    fun restart(): BoardCommandResult

    fun openSwitch(switchIndex: Int, type: Int, address: Int = 1): BoardCommandResult

    fun executeAction(action: JsonObject): BoardCommandResult
}

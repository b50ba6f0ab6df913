/*
 * Adapts a BoardProfile plus a MainBoardProtocol to the MainBoard interface. Most command methods
 * build a MainBoardCommand and pass it to send, which validates the arguments against the profile.
 * The protocol then turns the command into a CommandPlan, and the runtime executes that plan with
 * ports supplied by resolvePort. Config writes and the EasyTouch restore calls get their plans
 * from dedicated protocol methods but pass the same supported and runtime checks. Parse calls go
 * straight to the protocol, and openChannel stores light type and TCN config for later readSpring
 * calls.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.core.Adh815ConfigItem
import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandBuilder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandProgress
import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchProtocol
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.Serial

/**
 * 协议驱动的主板实现。
 *
 * 具体机型只需要提供 [profile] 和 [MainBoardProtocol]；
 * 这里负责把命令计划交给运行时执行。
 */
class ProtocolMainBoard(
    override val port: String?,
    override val profile: BoardProfile,
    private val protocol: MainBoardProtocol,
    private val runtime: BoardCommandExecutor = BoardCommandRuntime,
    private val serial: Serial? = null,
    private val portResolver: ((PortRole) -> String?)? = null
) : MainBoard {

    /**
     * Read from the profile once at construction, so later capability checks all use this
     * snapshot.
     */
    override val capabilities: BoardCapabilities = profile.capabilities
    /**
     * Written only by openChannel and read only by readSpring, so a readSpring issued before any
     * openChannel sends light type 0.
     */
    private var lastLightType = 0
    /**
     * Stays the default TcnHardwareConfig until openChannel runs; readSpring falls back to it
     * whenever the profile does not enable the tcnConfig hardware option.
     */
    private var lastTcnConfig = TcnHardwareConfig()

    override fun openAdh815MergedChannel(
        channel: String,
        peerChannel: String?,
        boardCapacity: Int
    ): BoardCommandResult =
        send(MainBoardCommand.OpenAdh815MergedChannel(channel, peerChannel, boardCapacity))

    override fun openLock(): BoardCommandResult = send(MainBoardCommand.OpenLock)

    override fun closeLock(): BoardCommandResult = send(MainBoardCommand.CloseLock)

    override fun openDeviceDoor(): BoardCommandResult = send(MainBoardCommand.OpenDeviceDoor)

    /**
     * The caller's tcnConfig is used only when the profile enables tcnConfig; otherwise takeIf
     * yields null and the config stored by the last openChannel is sent instead.
     */
    override fun readSpring(
        channel: String,
        boardCapacity: Int,
        tcnConfig: TcnHardwareConfig
    ): BoardCommandResult = send(
        MainBoardCommand.ReadSpring(
            channel = channel,
            lightType = lastLightType,
            boardCapacity = boardCapacity,
            tcnConfig = tcnConfig.takeIf { profile.hardwareOptions().tcnConfig } ?: lastTcnConfig
        )
    )

    override fun lightOpen(): BoardCommandResult = send(MainBoardCommand.LightOpen)

    override fun lightClose(): BoardCommandResult = send(MainBoardCommand.LightClose)

    override fun lightRead(): BoardCommandResult = send(MainBoardCommand.LightRead)

    /**
     * Address 1 becomes the plain ReadTemp command. Any other address becomes ReadTempAddress,
     * which send rejects outside 1..8, so address 0 returns INVALID_ARGUMENT without reaching the
     * protocol.
     */
    override fun readTemp(address: Int): BoardCommandResult =
        if (address == 1) {
            send(MainBoardCommand.ReadTemp)
        } else {
            send(MainBoardCommand.ReadTempAddress(address))
        }

    override fun readTemps(maxAddress: Int): BoardCommandResult =
        send(MainBoardCommand.ReadTemps(maxAddress))

    override fun readVersion(): BoardCommandResult = send(MainBoardCommand.ReadVersion)

    override fun readHumidity(address: Int): BoardCommandResult =
        send(MainBoardCommand.ReadHumidity(address))

    override fun readAdh815Config(address: Int): BoardCommandResult =
        send(MainBoardCommand.ReadAdh815Config(address))

    override fun writeAdh815Temp(address: Int, type: Int, value: Int): BoardCommandResult =
        send(MainBoardCommand.WriteAdh815Temp(address, type, value))

    override fun writeAdh815Config(address: Int, item: Adh815ConfigItem, value: Int): BoardCommandResult =
        send(MainBoardCommand.WriteAdh815Config(address, item, value))

    override fun writeAdh815RunMode(address: Int, modeHex: String): BoardCommandResult =
        send(MainBoardCommand.WriteAdh815RunMode(address, modeHex))

    /**
     * An empty list is rejected before anything else. For EasyTouch, every channel must report
     * ready channel info in the session state, and a null status counts as not ready. The first
     * unready channel is logged and START_FAILED is returned before any command is built.
     */
    override fun setChannelInventories(inventories: List<ChannelInventory>): BoardCommandResult {
        if (inventories.isEmpty()) {
            return BoardCommandResult.INVALID_ARGUMENT
        }
        if (protocol is EasyTouchProtocol) {
            val unreadyChannel = inventories.firstOrNull { inventory ->
                easyTouchChannelInfoStatus(inventory.channel)?.ready != true
            }
            if (unreadyChannel != null) {
                Logger.e(
                    "MainBoard",
                    "EasyTouch channel inventory unavailable before channel info: channel=${unreadyChannel.channel}"
                )
                return BoardCommandResult.START_FAILED
            }
        }
        return send(MainBoardCommand.WriteChannelInventories(inventories))
    }

    /**
     * Checks the capability flag first, then sanitizes the config against the profile's maxBoards.
     * It then repeats the supported and runtime checks that executePlan makes, with its own log
     * text. No invalidArgumentReason validation applies here.
     */
    override fun writeOnboardTempConfig(config: OnboardTempConfig): BoardCommandResult {
        if (!capabilities.onboardTempConfig) {
            Logger.e("MainBoard", "${profile.displayName} does not support onboard temp config")
            return BoardCommandResult.UNSUPPORTED
        }
        val sanitized = OnboardTempConfig.sanitized(config, profile.channelMappingPolicy.maxBoards)
        val plan = protocol.onboardTempConfigPlan(sanitized)
        if (!plan.isSupported) {
            Logger.e("MainBoard", "${profile.displayName} does not support onboard temp config")
            return BoardCommandResult.UNSUPPORTED
        }
        runtime.unsupportedReason(plan)?.let { reason ->
            Logger.e("MainBoard", "${profile.displayName} requires a custom runtime for onboard temp config: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        return runtime.execute(::resolvePort, plan)
    }

    /**
     * Gated on the profile's temperature setting spec rather than on capabilities; every failing
     * case returns UNSUPPORTED without logging.
     */
    override fun writeEasyTouchEnvironmentConfig(config: EasyTouchEnvironmentConfig): BoardCommandResult {
        if (profile.extraConfigSpec.temperature != TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG) {
            return BoardCommandResult.UNSUPPORTED
        }
        val plan = protocol.easyTouchEnvironmentConfigPlan(config.sanitized())
        if (!plan.isSupported || runtime.unsupportedReason(plan) != null) {
            return BoardCommandResult.UNSUPPORTED
        }
        return runtime.execute(::resolvePort, plan)
    }

    override fun writeBoardLightConfig(enabledByAddress: Map<Int, Boolean>): BoardCommandResult {
        if (!capabilities.lightControl) {
            Logger.e("MainBoard", "${profile.displayName} does not support board light config")
            return BoardCommandResult.UNSUPPORTED
        }
        // Clamping to at least 1 keeps the range non-empty. With maxBoards 4, the input {3=true,
        // 1=false, 9=true} becomes {1=false, 3=true}, since keys outside 1..4 are dropped and the
        // rest are sorted ascending. With maxBoards 0, only address 1 can survive.
        val maxBoards = profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)
        val sanitized = enabledByAddress.filterKeys { it in 1..maxBoards }.toSortedMap()
        val plan = protocol.boardLightConfigPlan(sanitized)
        if (!plan.isSupported) {
            Logger.e("MainBoard", "${profile.displayName} does not support board light config")
            return BoardCommandResult.UNSUPPORTED
        }
        runtime.unsupportedReason(plan)?.let { reason ->
            Logger.e("MainBoard", "${profile.displayName} requires a custom runtime for board light config: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        return runtime.execute(::resolvePort, plan)
    }

    override fun restart(): BoardCommandResult = send(MainBoardCommand.Restart)

    override fun openSwitch(switchIndex: Int, type: Int, address: Int): BoardCommandResult =
        send(MainBoardCommand.OpenSwitch(switchIndex, type, address))

    override fun openChannel(
        channel: String,
        chType: Int,
        lightType: Int,
        price: Long,
        payType: Int,
        orderNo: String?,
        runMode: Int,
        reverseWiring: Boolean,
        boardCapacity: Int,
        m102Config: M102HardwareConfig,
        adh815Config: Adh815HardwareConfig,
        tcnConfig: TcnHardwareConfig
    ): BoardCommandResult {
        // Both values are stored before send validates the command, so they are kept even if the
        // command is then rejected as INVALID_ARGUMENT.
        lastLightType = lightType
        lastTcnConfig = tcnConfig
        return send(
            MainBoardCommand.OpenChannel(
                channel = channel,
                chType = chType,
                lightType = lightType,
                price = price,
                payType = payType,
                orderNo = orderNo,
                runMode = runMode,
                reverseWiring = reverseWiring,
                boardCapacity = boardCapacity,
                m102Config = m102Config,
                adh815Config = adh815Config,
                tcnConfig = tcnConfig
            )
        )
    }

    /**
     * Every parse method below hands the raw hex string to the protocol unchanged.
     */
    override fun parseOpenResult(hexData: String?): Int = protocol.parseOpenResult(hexData)

    override fun passiveAcks(hexData: String?): List<String> = protocol.passiveAcks(hexData)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = protocol.parseSpring(hexData)

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        protocol.parseSpring(hexData, context)

    override fun parseLight(hexData: String?): Int = protocol.parseLight(hexData)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = protocol.parseTemp(hexData)

    override fun parseVersion(hexData: String?): ComDataBean.Version? = protocol.parseVersion(hexData)

    override fun parseHumidity(hexData: String?): ComDataBean.Humidity? = protocol.parseHumidity(hexData)

    override fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? =
        protocol.parseAdh815Config(hexData)

    /**
     * Calls executePlan directly, so no argument validation applies; any protocol other than
     * EasyTouch returns UNSUPPORTED.
     */
    fun restoreEasyTouchInventories(inventory: Int): BoardCommandResult {
        val protocol = protocol as? EasyTouchProtocol ?: return BoardCommandResult.UNSUPPORTED
        return executePlan(
            commandName = "RestoreEasyTouchInventories",
            plan = protocol.allChannelInventoriesPlan(inventory)
        )
    }

    /**
     * Non-EasyTouch protocols yield an empty list rather than null.
     */
    fun currentEasyTouchCabinetTypes(): List<Int> =
        (protocol as? EasyTouchProtocol)?.currentCabinetTypes().orEmpty()

    fun currentEasyTouchEnvironmentConfig(): EasyTouchEnvironmentConfig? =
        (protocol as? EasyTouchProtocol)?.currentEnvironmentConfig()

    fun currentEasyTouchTelemetry(): List<EasyTouchCabinetTelemetry> =
        (protocol as? EasyTouchProtocol)?.currentTelemetry().orEmpty()

    /**
     * Returns null when the protocol is not EasyTouch or when the channel string does not parse
     * into a vend target.
     */
    fun easyTouchChannelInfoStatus(channel: String): EasyTouchChannelInfoStatus? {
        val easyTouchProtocol = protocol as? EasyTouchProtocol ?: return null
        val target = EasyTouchCommandBuilder.vendTarget(channel) ?: return null
        // Example for the box mapping below: target box 12 reads index 1, the second observed box.
        // With fewer than two observed boxes, or a box below 11 (negative index), getOrNull gives
        // null and 12 is kept.
        val observedBoxes = easyTouchProtocol.sessionState.observedBoxes()
        // 优先使用已观测到的箱号（按 box - 11 索引），否则沿用目标箱号
        val targetBox = observedBoxes.getOrNull(target.box - 11) ?: target.box
        val readyBoxes = easyTouchProtocol.sessionState.channelInfoBoxes()
        // The channel-info flag and the inventory are both looked up with the mapped targetBox,
        // not the parsed box. setChannelInventories relies on this status being ready.
        return EasyTouchChannelInfoStatus(
            targetBox,
            target.channel,
            easyTouchProtocol.sessionState.hasChannelInfo(targetBox),
            observedBoxes,
            readyBoxes,
            easyTouchProtocol.sessionState.channelInventory(targetBox, target.channel)
        )
    }

    fun easyTouchCommandProgress(): EasyTouchCommandProgress? =
        (protocol as? EasyTouchProtocol)?.sessionState?.commandProgress()

    /**
     * Reports false when the protocol is not EasyTouch or has no session state.
     */
    fun isEasyTouchCommandActive(): Boolean =
        (protocol as? EasyTouchProtocol)?.sessionState?.isCommandActive() ?: false

    /**
     * Sends the single price to every channel through allChannelPricesPlan, skipping argument
     * validation, like restoreEasyTouchInventories.
     */
    fun restoreEasyTouchChannelInfo(price: Int): BoardCommandResult {
        val protocol = protocol as? EasyTouchProtocol ?: return BoardCommandResult.UNSUPPORTED
        return executePlan(
            commandName = "RestoreEasyTouchChannelInfo",
            plan = protocol.allChannelPricesPlan(price)
        )
    }

    /**
     * Validation runs before the protocol is asked for a plan. A rejected command is logged at
     * debug level by its class simple name and never reaches the runtime.
     */
    private fun send(command: MainBoardCommand): BoardCommandResult {
        invalidArgumentReason(command)?.let { reason ->
            Logger.d("MainBoard", "${profile.displayName} rejected ${command::class.java.simpleName}: $reason")
            return BoardCommandResult.INVALID_ARGUMENT
        }
        return executePlan(command::class.java.simpleName, protocol.plan(command))
    }

    /**
     * Order matters: protocol support is checked first, then whether this runtime can run the
     * plan. Only then is the plan executed, with resolvePort passed so the runtime can ask for a
     * port per role.
     */
    private fun executePlan(
        commandName: String,
        plan: CommandPlan
    ): BoardCommandResult {
        if (!plan.isSupported) {
            Logger.e("MainBoard", "${profile.displayName} does not support $commandName")
            return BoardCommandResult.UNSUPPORTED
        }
        runtime.unsupportedReason(plan)?.let { reason ->
            Logger.e("MainBoard", "${profile.displayName} requires a custom runtime for $commandName: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        return runtime.execute(::resolvePort, plan)
    }

    /**
     * Returns the first failing reason, or null when the command passes. In each elvis chain, a
     * takeIf yields null when its check passes, so the next check runs. Command types without a
     * branch here are never rejected.
     */
    private fun invalidArgumentReason(command: MainBoardCommand): String? =
        when (command) {
            is MainBoardCommand.OpenChannel -> {
                // Channel first, then chType 0..2 and light type for the profile's mode. Each
                // hardware config is checked only when the profile enables that option, so invalid
                // M102, ADH815 or TCN configs pass on profiles that do not use them.
                invalidChannelReason(command.channel, command.boardCapacity.supportedBoardCapacity())
                    ?: command.takeIf { it.chType !in 0..2 }?.let { "invalid chType=${it.chType}" }
                    ?: command.takeIf { !it.lightType.isValidLightType() }?.let { "invalid lightType=${it.lightType}" }
                    ?: command.takeIf { profile.hardwareOptions().m102Config && !it.m102Config.isValid() }
                        ?.let { "invalid m102Config=${it.m102Config}" }
                    ?: command.takeIf { profile.hardwareOptions().adh815Config && !it.adh815Config.isValid }
                        ?.let { "invalid adh815Config=${it.adh815Config}" }
                    ?: command.takeIf { profile.hardwareOptions().tcnConfig && !it.tcnConfig.isValid() }
                        ?.let { "invalid tcnConfig=${it.tcnConfig}" }
            }

            is MainBoardCommand.ReadSpring -> {
                invalidChannelReason(command.channel, command.boardCapacity.supportedBoardCapacity())
            }

            is MainBoardCommand.WriteChannelInventories -> {
                when {
                    command.inventories.isEmpty() -> "empty channel inventories"
                    // The 0..255 quantity limit applies only to non-EasyTouch protocols. Channels
                    // are resolved with capacity 0 in every case, since 0.supportedBoardCapacity()
                    // is 0 whichever option is set.
                    protocol !is EasyTouchProtocol &&
                        command.inventories.any { it.quantity !in 0..255 } -> "invalid channel inventory quantity"
                    else -> command.inventories
                        .firstNotNullOfOrNull { invalidChannelReason(it.channel, 0.supportedBoardCapacity()) }
                }
            }

            is MainBoardCommand.OpenSwitch -> {
                when {
                    // Ranges are inclusive: switch index 0..6, type 0..1 and address 1..8; for
                    // example, switchIndex 7 is rejected.
                    command.switchIndex !in 0..6 -> "invalid switchIndex=${command.switchIndex}"
                    command.type !in 0..1 -> "invalid switch type=${command.type}"
                    command.address !in 1..8 -> "invalid switch address=${command.address}"
                    else -> null
                }
            }

            is MainBoardCommand.ReadTempAddress -> {
                command.takeIf { it.address !in 1..8 }?.let { "invalid temp address=${it.address}" }
            }

            is MainBoardCommand.ReadTemps -> {
                command.takeIf { it.maxAddress !in 1..8 }?.let { "invalid max temp address=${it.maxAddress}" }
            }

            is MainBoardCommand.ReadAdh815Config -> {
                invalidAdh815AddressReason(command.address)
            }

            is MainBoardCommand.WriteAdh815Config -> {
                // The address rule comes first, then the value must fit one byte. The run-mode set
                // is checked only when the item is RUN_MODE.
                invalidAdh815AddressReason(command.address)
                    ?: command.takeIf { it.value !in 0..255 }?.let { "invalid config value=${it.value}" }
                    ?: command.takeIf {
                        it.item == Adh815ConfigItem.RUN_MODE &&
                            it.value !in Adh815HardwareConfig.RUN_MODES
                    }?.let { "invalid ADH815 run mode=${it.value}" }
            }

            is MainBoardCommand.WriteAdh815RunMode -> {
                invalidAdh815AddressReason(command.address)
                    ?: command.takeIf { !it.modeHex.trim().matches(Regex("[0-9a-fA-F]{4}")) }
                        ?.let { "invalid ADH815 run mode=${it.modeHex}" }
            }

            is MainBoardCommand.WriteAdh815Temp -> {
                invalidAdh815AddressReason(command.address)
                    ?: command.takeIf { it.type !in 0..99 }?.let { "invalid ADH815 temp type=${it.type}" }
                    ?: command.takeIf { it.value !in Short.MIN_VALUE..Short.MAX_VALUE }
                        ?.let { "invalid ADH815 temp value=${it.value}" }
            }

            is MainBoardCommand.OpenAdh815MergedChannel -> {
                // The peer channel is validated only when one is given, using the same capacity as
                // the main channel.
                invalidChannelReason(command.channel, command.boardCapacity.supportedBoardCapacity())
                    ?: command.peerChannel?.let {
                        invalidChannelReason(it, command.boardCapacity.supportedBoardCapacity())
                    }
            }

            else -> null
        }

    private fun invalidChannelReason(channel: String): String? =
        channel.takeIf { profile.resolveChannel(it) == null }?.let { "invalid channel=$it" }

    /**
     * The capacity is passed through validBoardCapacityOrNull before channel resolution; a null
     * resolution from the profile makes the channel invalid.
     */
    private fun invalidChannelReason(channel: String, boardCapacity: Int): String? =
        channel.takeIf { profile.resolveChannel(it, boardCapacity.validBoardCapacityOrNull()) == null }
            ?.let { "invalid channel=$it" }

    private fun invalidAdh815AddressReason(address: Int): String? =
        address.takeIf {
            // The 1..3 range is enforced only for profile ids adh815 and adh815_wrapped; on every
            // other profile any address passes this check.
            profile.id in setOf("adh815", "adh815_wrapped") && it !in 1..3
        }?.let { "invalid ADH815 address=$it" }

    /**
     * DROP_DETECTION allows light types 0..1, while both light modes allow 0..2.
     */
    private fun Int.isValidLightType(): Boolean = when (profile.hardwareOptions().lightTypeMode) {
        LightTypeMode.DROP_DETECTION -> this in 0..1
        LightTypeMode.LIGHT_WORK_MODE,
        LightTypeMode.LIGHT_CURTAIN -> this in 0..2
    }

    /**
     * The caller's capacity is used only when the profile enables the boardCapacity option;
     * otherwise 0 is used for channel resolution.
     */
    private fun Int.supportedBoardCapacity(): Int =
        if (profile.hardwareOptions().boardCapacity) this else 0

    /**
     * Lookup order: the injected resolver, then the profile's port for the serial and role, then
     * the constructor port, but only for the MAIN role. Any other role yields null if the first
     * two give nothing.
     */
    private fun resolvePort(role: PortRole): String? =
        portResolver?.invoke(role)
            ?: profile.portFor(serial, role)
            ?: port.takeIf { role == PortRole.MAIN }
}

/*
 * Describes a vendor mainboard as immutable data: baud-rate rules, validation status, channel
 * mapping policy, port roles and the factories for its protocol and command runtime. The init
 * block rejects inconsistent combinations at construction, so every instance already obeys those
 * rules. createBoard builds one protocol, hands it to runtimeFactory and wraps both in a
 * ProtocolMainBoard. The baud and channel helpers fall back to defaults instead of failing.
 * hardwareConfig flattens the profile into BoardHardwareConfig and adds traits inferred from port
 * roles and mapping mode.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_mainboard.core.BoardHardwareConfig
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.ChannelMappingMode
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.ChannelMappingResult
import com.syravio.temon_base.model.bean.Serial

/**
 * 厂商板卡的静态描述。
 *
 * 设计思路：
 * - protocolFactory 根据串口创建厂商协议，runtimeFactory 为协议装配命令执行器。
 * - 所有 profile 必须写明校验原因；需要 SDK 的板卡在接入前不可选择，也不可远程切换。
 */
data class BoardProfile(
    val id: String,
    val displayName: String,
    val defaultBaudRate: Int,
    val configurableBaudRates: List<Int> = emptyList(),
    val validation: BoardValidation,
    val capabilities: BoardCapabilities,
    val extraConfigSpec: BoardExtraConfigSpec = BoardExtraConfigSpec.unsupported(),
    val vendFlowPolicy: BoardVendFlowPolicy = BoardVendFlowPolicy(),
    val channelMappingPolicy: ChannelMappingPolicy = ChannelMappingPolicy.singleBoard(),
    val hardwareTraits: Set<BoardHardwareTrait> = emptySet(),
    val protocolFactory: (Serial?) -> MainBoardProtocol,
    val receivePortRoles: Set<PortRole> = setOf(PortRole.MAIN),
    val portResolver: (Serial?, PortRole) -> String? = { serial, role ->
        serial?.ck.takeIf { role == PortRole.MAIN }
    },
    val runtimeFactory: (MainBoardProtocol) -> BoardCommandExecutor = {
        BoardCommandRuntime
    },
    val selectable: Boolean = true,
    val remoteSwitchable: Boolean = true,
) {
    // Checks run in order, and the first failing require throws IllegalArgumentException with the
    // profile id in its message.
    init {
        require(validation.reason.isNotBlank()) { "BoardProfile $id must document validation reason" }
        require(defaultBaudRate > 0) { "BoardProfile $id must define a positive default baud rate" }
        require(configurableBaudRates.all { it > 0 }) {
            "BoardProfile $id configurable baud rates must be positive"
        }
        // For example, default 9600 with [9600, 19200] passes and [19200] alone fails; an empty
        // list skips the check.
        require(configurableBaudRates.isEmpty() || defaultBaudRate in configurableBaudRates) {
            "BoardProfile $id configurable baud rates must include default baud rate"
        }
        // Together with the next two checks, a profile whose status is SDK_REQUIRED must set both
        // selectable and remoteSwitchable to false.
        require(!selectable || validation.status != BoardValidationStatus.SDK_REQUIRED) {
            "BoardProfile $id cannot be selectable before SDK integration"
        }
        require(!remoteSwitchable || validation.status != BoardValidationStatus.SDK_REQUIRED) {
            "BoardProfile $id cannot be remote-switchable before SDK integration"
        }
        // Remote switching implies local selectability, so a hidden profile can never be switched
        // to remotely.
        require(!remoteSwitchable || selectable) {
            "BoardProfile $id cannot be remote-switchable while hidden from local selection"
        }
    }

    /** 创建一个绑定当前串口的主板控制器。 */
    fun createBoard(
        tag: String?,
        serial: Serial? = null,
        portLocator: ((PortRole) -> String?)? = null,
    ): MainBoard {
        // The protocol is created once so the runtime and the board share the same instance;
        // portLocator, not this profile's portResolver, becomes the board's resolver.
        val protocol = createProtocol(serial)
        return ProtocolMainBoard(
            port = tag,
            profile = this,
            protocol = protocol,
            runtime = runtimeFactory(protocol),
            serial = serial,
            portResolver = portLocator,
        )
    }

    // With the default resolver this yields serial.ck only for MAIN, and null for other roles or a
    // null serial.
    fun portFor(serial: Serial?, role: PortRole): String? = portResolver(serial, role)

    fun createProtocol(serial: Serial? = null): MainBoardProtocol = protocolFactory(serial)

    fun supportsConfigurableBaudRate(): Boolean = configurableBaudRates.isNotEmpty()

    fun resolveBaudRate(requestedBaudRate: Int?): Int {
        // Null becomes 0, which can never match because the init block requires every rate to be
        // positive, so a missing request falls back to the default.
        val requested = requestedBaudRate ?: 0
        if (configurableBaudRates.isEmpty()) {
            return defaultBaudRate
        }
        // With [9600, 115200] and default 9600, a request of 115200 is kept, while 57600 returns
        // 9600.
        return requested.takeIf { it in configurableBaudRates } ?: defaultBaudRate
    }

    fun resolveChannel(channel: String): ChannelMappingResult? = channelMappingPolicy.resolve(channel)

    fun resolveChannel(channel: String, boardCapacity: Int?): ChannelMappingResult? {
        return channelMappingPolicy.resolve(channel, boardCapacity)
    }

    // A channel the policy cannot resolve maps to config group 1.
    fun configGroupIndexForChannel(channel: String): Int {
        return resolveChannel(channel)?.boardIndex ?: 1
    }

    fun configGroupIndexForChannel(channel: String, boardCapacity: Int?): Int {
        return resolveChannel(channel, boardCapacity)?.boardIndex ?: 1
    }

    fun hardwareConfig(): BoardHardwareConfig {
        // Receive roles are converted by enum name, so valueOf throws if the other module's
        // PortRole lacks a matching constant.
        return BoardHardwareConfig(
            profileId = id,
            displayName = displayName,
            defaultBaudRate = defaultBaudRate,
            configurableBaudRates = configurableBaudRates,
            boardCapacity = channelMappingPolicy.boardCapacity(),
            totalChannels = channelMappingPolicy.totalChannels(),
            channelMappingMode = channelMappingPolicy.mode,
            receivePortRoles = receivePortRoles.map { com.syravio.temon_mainboard.core.PortRole.valueOf(it.name) }.toSet(),
            traits = inferredHardwareTraits(),
            notes = channelMappingPolicy.notes,
        )
    }

    private fun inferredHardwareTraits(): Set<BoardHardwareTrait> {
        // Works on a copy, so the declared hardwareTraits set is left unchanged.
        val traits = hardwareTraits.toMutableSet()
        // More than one receive role or a multi-port bank mapping both mark the board as needing a
        // multi-port driver.
        if (receivePortRoles.size > 1 || channelMappingPolicy.mode == ChannelMappingMode.MULTI_PORT_BANK) {
            traits.add(BoardHardwareTrait.MULTI_PORT_DRIVER)
        }
        // Other mapping modes add no trait.
        when (channelMappingPolicy.mode) {
            ChannelMappingMode.SDK_MANAGED -> traits.add(BoardHardwareTrait.SDK_MANAGED)
            ChannelMappingMode.TRACK_OR_LOCK -> traits.add(BoardHardwareTrait.TRACK_LOCK_SPLIT)
            else -> Unit
        }
        return traits
    }
}

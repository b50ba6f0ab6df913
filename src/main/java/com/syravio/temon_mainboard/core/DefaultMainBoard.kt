/*
 * Turns most board calls into a MainBoardCommand, checks its arguments against the board profile,
 * asks the protocol for a CommandPlan and hands that plan to a BoardCommandExecutor runtime.
 * Command methods go through send, then invalidArgumentReason, then executePlan, then
 * executeRuntime, which holds lifecycleLock and refuses any work once release has run. Config
 * writes and JSON actions build plans straight from the protocol and skip argument validation,
 * while the parse methods only forward to the protocol and never touch the runtime. The board
 * keeps one piece of shared state, lastTcnConfig: openChannel sets it and readSpring reads it back
 * as a fallback.
 */
package com.syravio.temon_mainboard.core

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Board built from one profile and protocol, where the optional portResolver, when it yields a
 * port, takes priority over both the serial settings and the fixed port.
 */
class DefaultMainBoard(
    override val port: String?,
    override val profile: BoardProfile,
    private val protocol: MainBoardProtocol,
    private val runtime: BoardCommandExecutor = BoardCommandRuntime(),
    private val serial: BoardSerialSettings? = null,
    private val portResolver: ((PortRole) -> String?)? = null
) : MainBoard {

    override val capabilities = profile.capabilities

    /**
     * Applies two gates before execution, the protocol's own isSupported flag and the runtime's
     * unsupportedReason; each is logged and both lead to UNSUPPORTED.
     */
    private fun executePlan(commandName: String, plan: CommandPlan): BoardCommandResult {
        if (!plan.isSupported) {
            BoardLog.e("MainBoard", "${profile.displayName} does not support $commandName")
            return BoardCommandResult.UNSUPPORTED
        }
        // A non-null reason means this runtime cannot carry out the plan's send mode or options.
        runtime.unsupportedReason(plan)?.let { reason ->
            BoardLog.e("MainBoard", "${profile.displayName} requires a custom runtime for $commandName: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        return executeRuntime(plan)
    }

    private fun executeRuntime(plan: CommandPlan): BoardCommandResult = executeRuntime(plan, null)

    private fun executeRuntime(
        plan: CommandPlan,
        onComplete: ((BoardCommandResult) -> Unit)?
    ): BoardCommandResult {
        // The same lock guards release, so runtime.shutdown can never run during an execute call.
        synchronized(lifecycleLock) {
            if (released.get()) {
                // The callback still fires with START_FAILED, so a caller waiting on onComplete is
                // not left hanging after release.
                return BoardCommandResult.START_FAILED.also { onComplete?.invoke(it) }
            }
            // Ports are resolved lazily per role through resolvePort, only for the roles the
            // runtime asks for.
            return runtime.execute({ role -> resolvePort(role) }, plan, onComplete)
        }
    }

    /**
     * Returns null when the profile lacks ADH815_CONFIG_AWARE, so any address passes; with the
     * trait, address 4 yields "invalid ADH815 address=4".
     */
    private fun invalidAdh815AddressReason(address: Int): String? {
        if (BoardHardwareTrait.ADH815_CONFIG_AWARE !in profile.hardwareTraits) return null
        return if (address in 1..3) null else "invalid ADH815 address=$address"
    }

    /**
     * Yields the first failing reason, or null when the command is valid; command types not listed
     * here are never checked.
     */
    private fun invalidArgumentReason(command: MainBoardCommand): String? = when (command) {
        is MainBoardCommand.OpenChannel -> {
            // Becomes 0 when the profile has no board-capacity option, whatever the caller passed.
            val maxChannels = supportedBoardCapacity(command.boardCapacity)
            // The channel is checked first, and the field checks run only if the channel resolves.
            invalidChannelReason(command.channel, maxChannels)
                ?: when {
                    command.chType !in 0..2 -> "invalid chType=${command.chType}"
                    !isValidLightType(command.lightType) -> "invalid lightType=${command.lightType}"
                    // Hardware-specific configs are validated only when the profile's hardware
                    // options enable them, and are ignored otherwise.
                    profile.hardwareOptions().m102Config && !command.m102Config.isValid() -> {
                        "invalid m102Config=${command.m102Config}"
                    }

                    profile.hardwareOptions().adh815Config && !command.adh815Config.isValid() -> {
                        "invalid adh815Config=${command.adh815Config}"
                    }

                    profile.hardwareOptions().tcnConfig && !command.tcnConfig.isValid -> "invalid tcnConfig=${command.tcnConfig}"
                    else -> null
                }
        }

        is MainBoardCommand.ReadSpring -> {
            invalidChannelReason(command.channel, supportedBoardCapacity(command.boardCapacity))
        }

        is MainBoardCommand.WriteChannelPrices -> when {
            command.prices.isEmpty() -> "empty channel prices"
            // Each price must fit in 16 unsigned bits: 65535 passes and 65536 rejects the whole
            // list.
            command.prices.any { it.priceCents !in 0..65535 } -> "invalid channel price"
            else -> command.prices.firstNotNullOfOrNull {
                // Price channels are always resolved with capacity 0, not a per-call capacity.
                invalidChannelReason(it.channel, supportedBoardCapacity(0))
            }
        }

        is MainBoardCommand.WriteChannelInventories -> when {
            command.inventories.isEmpty() -> "empty channel inventories"
            else -> protocol.validateInventories(command.inventories) ?: command.inventories.firstNotNullOfOrNull {
                invalidChannelReason(it.channel, supportedBoardCapacity(0))
            }
        }

        is MainBoardCommand.OpenSwitch -> when {
            // Switch index 0..6, type 0..1 and address 1..8 are checked in that order, and only
            // the first failure is reported.
            command.switchIndex !in 0..6 -> "invalid switchIndex=${command.switchIndex}"
            command.type !in 0..1 -> "invalid switch type=${command.type}"
            command.address !in 1..8 -> "invalid switch address=${command.address}"
            else -> null
        }

        is MainBoardCommand.OpenLock -> invalidPickupLockIndexes(command.switchIndexes)
        is MainBoardCommand.CloseLock -> invalidPickupLockIndexes(command.switchIndexes)
        is MainBoardCommand.ReadTempAddress -> "invalid temp address=${command.address}".takeIf { command.address !in 1..8 }
        is MainBoardCommand.ReadTemps -> if (command.maxAddress in 1..8) null else "invalid max temp address=${command.maxAddress}"
        is MainBoardCommand.ReadAdh815Config -> invalidAdh815AddressReason(command.address)
        is MainBoardCommand.WriteAdh815Config -> invalidAdh815AddressReason(command.address) ?: when {
            command.value !in 0..255 -> "invalid config value=${command.value}"
            // Any byte value is accepted for other items, but RUN_MODE must also be one of
            // Adh815HardwareConfig.RUN_MODES.
            command.item == Adh815ConfigItem.RUN_MODE && command.value !in Adh815HardwareConfig.RUN_MODES -> {
                "invalid ADH815 run mode=${command.value}"
            }

            else -> null
        }

        is MainBoardCommand.WriteAdh815RunMode -> invalidAdh815AddressReason(command.address) ?: run {
            val modeHex = command.modeHex.trim()
            // Must be exactly four hex digits after trimming: " 0a1F " passes and "0a1" fails,
            // while the message shows the untrimmed input.
            if (modeHex.matches(Regex("[0-9a-fA-F]{4}"))) null else "invalid ADH815 run mode=${command.modeHex}"
        }

        is MainBoardCommand.WriteAdh815Temp -> invalidAdh815AddressReason(command.address) ?: when {
            command.type !in 0..99 -> "invalid ADH815 temp type=${command.type}"
            // Value must fit a signed 16-bit short, -32768..32767.
            command.value !in Short.MIN_VALUE..Short.MAX_VALUE -> "invalid ADH815 temp value=${command.value}"
            else -> null
        }

        is MainBoardCommand.OpenAdh815MergedChannel -> {
            // The peer channel is checked with the same capacity, but only when one is given.
            invalidChannelReason(command.channel, supportedBoardCapacity(command.boardCapacity))
                ?: command.peerChannel?.let { invalidChannelReason(it, supportedBoardCapacity(command.boardCapacity)) }
        }

        else -> null
    }

    private fun invalidChannelReason(channel: String): String? = channel
        .takeIf { profile.resolveChannel(it) == null }
        ?.let { "invalid channel=$it" }

    /**
     * A channel is invalid when the profile cannot resolve it for the capacity that
     * validBoardCapacityOrNull derives.
     */
    private fun invalidChannelReason(channel: String, boardCapacity: Int): String? = channel
        .takeIf { profile.resolveChannel(it, boardCapacity.validBoardCapacityOrNull()) == null }
        ?.let { "invalid channel=$it" }

    private fun invalidPickupLockIndexes(switchIndexes: Set<Int>): String? = when {
        // An empty set is rejected, and every index must lie in 0..6.
        switchIndexes.isEmpty() -> "empty pickup lock switchIndexes"
        switchIndexes.any { it !in 0..6 } -> "invalid pickup lock switchIndexes=$switchIndexes"
        else -> null
    }

    /**
     * DROP_DETECTION allows light types 0..1, while the other two modes allow 0..2.
     */
    private fun isValidLightType(lightType: Int): Boolean = when (profile.hardwareOptions().lightTypeMode) {
        LightTypeMode.DROP_DETECTION -> lightType in 0..1
        LightTypeMode.LIGHT_WORK_MODE -> lightType in 0..2
        LightTypeMode.LIGHT_CURTAIN -> lightType in 0..2
    }

    /**
     * Order is injected resolver, then the profile's port for the serial settings, then the
     * constructor port; that last fallback applies only to PortRole.MAIN, so other roles may
     * resolve to null.
     */
    private fun resolvePort(role: PortRole): String? = portResolver?.invoke(role)
        ?: profile.portFor(serial, role)
        ?: port.takeIf { role == PortRole.MAIN }

    /**
     * The command's simple class name serves both as the log tag for rejections and as the command
     * name in executePlan.
     */
    private fun send(command: MainBoardCommand): BoardCommandResult {
        invalidArgumentReason(command)?.let { reason ->
            BoardLog.d("MainBoard", "${profile.displayName} rejected ${command::class.java.simpleName}: $reason")
            return BoardCommandResult.INVALID_ARGUMENT
        }
        return executePlan(command::class.java.simpleName, protocol.plan(command))
    }

    /**
     * Passes boardCapacity through only when the profile supports it: 60 stays 60 on such a
     * profile and becomes 0 otherwise.
     */
    private fun supportedBoardCapacity(boardCapacity: Int): Int = boardCapacity.takeIf {
        profile.hardwareOptions().boardCapacity
    } ?: 0

    /**
     * A null from the runtime is reported as SENT.
     */
    override suspend fun awaitCommandCompletion(): BoardCommandResult = runtime.awaitCompletion() ?: BoardCommandResult.SENT

    override fun cancelActiveCommand() {
        runtime.cancelActive()
    }

    /**
     * Remembers the TCN config from the latest openChannel call, so readSpring can reuse it on
     * profiles that take no per-call TCN config.
     */
    private var lastTcnConfig: TcnHardwareConfig = TcnHardwareConfig()
    private val lifecycleLock = Any()
    /**
     * Set once by release and never cleared.
     */
    private val released = AtomicBoolean(false)

    override fun closeLock(switchIndexes: Set<Int>): BoardCommandResult =
        send(MainBoardCommand.CloseLock(switchIndexes))

    override fun closeMachineDoor(): BoardCommandResult = send(MainBoardCommand.CloseMachineDoor)

    override fun lightClose(): BoardCommandResult = send(MainBoardCommand.LightClose)

    override fun lightOpen(): BoardCommandResult = send(MainBoardCommand.LightOpen)

    override fun lightRead(): BoardCommandResult = send(MainBoardCommand.LightRead)

    override fun openAdh815MergedChannel(
        channel: String,
        peerChannel: String?,
        boardCapacity: Int
    ): BoardCommandResult = send(MainBoardCommand.OpenAdh815MergedChannel(channel, peerChannel, boardCapacity))

    override fun openChannel(command: MainBoardCommand.OpenChannel): BoardCommandResult {
        // Recorded before validation, so even a rejected open updates the config that readSpring
        // falls back to.
        lastTcnConfig = command.tcnConfig
        return send(command)
    }

    override fun openChannel(
        channel: String,
        chType: Int,
        lightType: Int,
        runMode: Int,
        reverseWiring: Boolean,
        boardCapacity: Int,
        m102Config: M102HardwareConfig,
        adh815Config: Adh815HardwareConfig,
        tcnConfig: TcnHardwareConfig,
        priceCents: Long?,
        paymentType: Int?
    ): BoardCommandResult {
        lastTcnConfig = tcnConfig
        // Delegates to the command overload, which records the same tcnConfig again before
        // sending.
        return openChannel(
            MainBoardCommand.OpenChannel(
                channel = channel,
                chType = chType,
                lightType = lightType,
                runMode = runMode,
                reverseWiring = reverseWiring,
                boardCapacity = boardCapacity,
                m102Config = m102Config,
                adh815Config = adh815Config,
                tcnConfig = tcnConfig,
                priceCents = priceCents,
                paymentType = paymentType
            )
        )
    }

    override fun openDeviceDoor(): BoardCommandResult = send(MainBoardCommand.OpenDeviceDoor)

    override fun openLock(switchIndexes: Set<Int>): BoardCommandResult =
        send(MainBoardCommand.OpenLock(switchIndexes))

    override fun openMachineDoor(): BoardCommandResult = send(MainBoardCommand.OpenMachineDoor)

    override fun openSwitch(switchIndex: Int, type: Int, address: Int): BoardCommandResult =
        send(MainBoardCommand.OpenSwitch(switchIndex, type, address))

    override fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? = protocol.parseAdh815Config(hexData)

    override fun parseHumidity(hexData: String?): ComDataBean.Humidity? = protocol.parseHumidity(hexData)

    override fun parseLight(hexData: String?): Int = protocol.parseLight(hexData)

    override fun parseOpenResult(hexData: String?): Int = protocol.parseOpenResult(hexData)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = protocol.parseSpring(hexData)

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        protocol.parseSpring(hexData, context)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = protocol.parseTemp(hexData)

    override fun parseVersion(hexData: String?): ComDataBean.Version? = protocol.parseVersion(hexData)

    override fun passiveAcks(hexData: String?): List<String> = protocol.passiveAcks(hexData)

    override fun readAdh815Config(address: Int): BoardCommandResult = send(MainBoardCommand.ReadAdh815Config(address))

    override fun readHumidity(address: Int): BoardCommandResult = send(MainBoardCommand.ReadHumidity(address))

    /**
     * The TCN fallback here is applied once more by the command overload, which gives the same
     * result.
     */
    override fun readSpring(
        channel: String,
        lightType: Int,
        boardCapacity: Int,
        tcnConfig: TcnHardwareConfig
    ): BoardCommandResult = readSpring(
        MainBoardCommand.ReadSpring(
            channel = channel,
            lightType = lightType,
            boardCapacity = boardCapacity,
            tcnConfig = tcnConfig.takeIf { profile.hardwareOptions().tcnConfig } ?: lastTcnConfig
        )
    )

    /**
     * The caller's tcnConfig is kept only if the profile enables the tcnConfig option; otherwise
     * lastTcnConfig replaces it.
     */
    override fun readSpring(command: MainBoardCommand.ReadSpring): BoardCommandResult = send(
        command.copy(
            tcnConfig = command.tcnConfig.takeIf { profile.hardwareOptions().tcnConfig } ?: lastTcnConfig
        )
    )

    /**
     * Address 1 uses ReadTemp, which has no address check; every other address goes through the
     * 1..8 check, so readTemp(9) yields INVALID_ARGUMENT.
     */
    override fun readTemp(address: Int): BoardCommandResult = when (address) {
        1 -> send(MainBoardCommand.ReadTemp)
        else -> send(MainBoardCommand.ReadTempAddress(address))
    }

    override fun readTemps(maxAddress: Int): BoardCommandResult = send(MainBoardCommand.ReadTemps(maxAddress))

    override fun readVersion(): BoardCommandResult = send(MainBoardCommand.ReadVersion)

    override fun restart(): BoardCommandResult = send(MainBoardCommand.Restart)

    override fun setChannelInventories(inventories: List<ChannelInventory>): BoardCommandResult {
        // An empty list returns before send, so no rejection is logged.
        if (inventories.isEmpty()) return BoardCommandResult.INVALID_ARGUMENT
        return send(MainBoardCommand.WriteChannelInventories(inventories))
    }

    override fun setChannelPrices(prices: List<ChannelPrice>): BoardCommandResult {
        if (prices.isEmpty()) return BoardCommandResult.INVALID_ARGUMENT
        return send(MainBoardCommand.WriteChannelPrices(prices))
    }

    override fun writeAdh815Config(address: Int, item: Adh815ConfigItem, value: Int): BoardCommandResult =
        send(MainBoardCommand.WriteAdh815Config(address, item, value))

    override fun writeAdh815RunMode(address: Int, modeHex: String): BoardCommandResult =
        send(MainBoardCommand.WriteAdh815RunMode(address, modeHex))

    override fun writeAdh815Temp(address: Int, type: Int, value: Int): BoardCommandResult =
        send(MainBoardCommand.WriteAdh815Temp(address, type, value))

    /**
     * Board light config bypasses send; it is gated by the lightControl capability, then by the
     * plan and runtime checks.
     */
    override fun writeBoardLightConfig(enabledByAddress: Map<Int, Boolean>): BoardCommandResult {
        if (!capabilities.lightControl) {
            BoardLog.e("MainBoard", "${profile.displayName} does not support board light config")
            return BoardCommandResult.UNSUPPORTED
        }
        // maxBoards is floored at 1, so a profile reporting 0 still allows address 1.
        val maxBoards = profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)
        // Addresses outside 1..maxBoards are dropped and the rest are sorted: {0=true, 5=true,
        // 2=false} with maxBoards 4 becomes {2=false}.
        val plan = protocol.boardLightConfigPlan(enabledByAddress.filterKeys { it in 1..maxBoards }.toSortedMap())
        if (!plan.isSupported) {
            BoardLog.e("MainBoard", "${profile.displayName} does not support board light config")
            return BoardCommandResult.UNSUPPORTED
        }
        runtime.unsupportedReason(plan)?.let { reason ->
            BoardLog.e("MainBoard", "${profile.displayName} requires a custom runtime for board light config: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        return executeRuntime(plan)
    }

    override fun writeEasyTouchEnvironmentConfig(config: EasyTouchEnvironmentConfig): BoardCommandResult {
        // Only profiles whose temperature spec is EASY_TOUCH_SYSTEM_CONFIG accept this, and none
        // of its UNSUPPORTED paths are logged.
        if (profile.extraConfigSpec.temperature != TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG) {
            return BoardCommandResult.UNSUPPORTED
        }
        val plan = protocol.easyTouchEnvironmentConfigPlan(config.sanitized())
        if (plan.isSupported && runtime.unsupportedReason(plan) == null) {
            return executeRuntime(plan)
        }
        return BoardCommandResult.UNSUPPORTED
    }

    /**
     * Sends the onboard temperature config, and optionally the board lights, as one combined plan
     * instead of two separate commands.
     */
    fun writeOnboardEnvironment(
        config: OnboardTempConfig,
        lightByAddress: Map<Int, Boolean>?
    ): BoardCommandResult {
        if (!capabilities.onboardTempConfig) return BoardCommandResult.UNSUPPORTED
        val maxBoards = profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)
        val tempPlan = protocol.onboardTempConfigPlan(OnboardTempConfig.sanitized(config, maxBoards))
        if (!tempPlan.isSupported) return BoardCommandResult.UNSUPPORTED
        val lightPlan = if (lightByAddress != null) {
            // When lights are requested but unsupported, the whole call fails and the temperature
            // config is not sent either.
            if (!capabilities.lightControl) return BoardCommandResult.UNSUPPORTED
            protocol.boardLightConfigPlan(lightByAddress.filterKeys { it in 1..maxBoards }.toSortedMap())
                .takeIf { it.isSupported } ?: return BoardCommandResult.UNSUPPORTED
        } else {
            null
        }
        val plans = listOfNotNull(tempPlan, lightPlan)
        // Only fire-and-forget plans can be merged into a single frame sequence
        if (plans.any { it.responseMode != ResponseMode.NONE || it.retryCount != 0 }) {
            return BoardCommandResult.UNSUPPORTED
        }
        val frames = plans.flatMap { it.frames }
        // A single frame uses DIRECT; for example, two temperature frames plus one light frame
        // give three frames under DIRECT_SEQUENCE, with the larger of the two timeouts.
        val mode = if (plans.sumOf { it.frames.size } == 1) SendMode.DIRECT else SendMode.DIRECT_SEQUENCE
        val combined = CommandPlan(frames, mode, timeoutMs = plans.maxOf { it.timeoutMs })
        if (runtime.unsupportedReason(combined) != null) return BoardCommandResult.UNSUPPORTED
        return executeRuntime(combined)
    }

    override fun writeOnboardTempConfig(config: OnboardTempConfig): BoardCommandResult {
        if (!capabilities.onboardTempConfig) {
            BoardLog.e("MainBoard", "${profile.displayName} does not support onboard temp config")
            return BoardCommandResult.UNSUPPORTED
        }
        // Unlike the other config writes, maxBoards is passed here without the floor of 1.
        val plan = protocol.onboardTempConfigPlan(
            OnboardTempConfig.sanitized(config, profile.channelMappingPolicy.maxBoards)
        )
        if (!plan.isSupported) {
            BoardLog.e("MainBoard", "${profile.displayName} does not support onboard temp config")
            return BoardCommandResult.UNSUPPORTED
        }
        runtime.unsupportedReason(plan)?.let { reason ->
            BoardLog.e("MainBoard", "${profile.displayName} requires a custom runtime for onboard temp config: $reason")
            return BoardCommandResult.UNSUPPORTED
        }
        return executeRuntime(plan)
    }

    /**
     * Each early rejection invokes onComplete itself before returning, and the runtime receives
     * the callback only when it executes.
     */
    override fun writeRunModeConfig(
        runModeByAddress: Map<Int, Int>,
        onComplete: ((BoardCommandResult) -> Unit)?
    ): BoardCommandResult {
        val maxBoards = profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)
        val plan = protocol.runModeConfigPlan(runModeByAddress.filterKeys { it in 1..maxBoards }.toSortedMap())
        if (!plan.isSupported) {
            BoardLog.e("MainBoard", "${profile.displayName} does not support run mode config")
            return BoardCommandResult.UNSUPPORTED.also { onComplete?.invoke(it) }
        }
        runtime.unsupportedReason(plan)?.let { reason ->
            BoardLog.e("MainBoard", "${profile.displayName} requires a custom runtime for run mode config: $reason")
            return BoardCommandResult.UNSUPPORTED.also { onComplete?.invoke(it) }
        }
        return executeRuntime(plan, onComplete)
    }

    /**
     * Plans built from a JSON action skip argument validation and are logged under the name
     * "DriverAction".
     */
    override fun executeAction(action: JsonObject): BoardCommandResult {
        return executePlan("DriverAction", protocol.actionPlan(action))
    }

    /**
     * compareAndSet makes release one-way, so shutdown runs at most once; afterwards
     * executeRuntime answers START_FAILED.
     */
    override fun release() {
        synchronized(lifecycleLock) {
            if (released.compareAndSet(false, true)) {
                runtime.shutdown()
            }
        }
    }

    internal fun initializeRuntime(): BoardCommandResult {
        // Uses the same port resolution as command execution, and it is not gated by the released
        // flag.
        return runtime.initialize { role -> resolvePort(role) }
    }

    internal fun setRuntimeInboundResponsesEnabled(enabled: Boolean) {
        // Runtime switches like this are forwarded without taking lifecycleLock.
        runtime.setInboundResponsesEnabled(enabled)
    }

    internal fun setRuntimeBackgroundCommandsPaused(paused: Boolean) {
        runtime.setBackgroundCommandsPaused(paused)
    }

    internal fun notifyRuntimeVendFinished() {
        runtime.onVendFinished()
    }

}

/*
 * MainBoard turns vending-board requests into CommandPlans and hands them to a SendPort runtime.
 * Most public methods wrap their arguments in a DeviceCommand and go through sendCommand. That
 * path runs validateCommand against the profile's features, has the protocol plan the command,
 * lets dispatchPlan reject plans that have no frames or that runtime.buildCommand refuses, and
 * submits what remains under lifecycleLock. Board-light, onboard-temperature, run-mode and
 * system-config writes build their plans straight from the protocol and skip validateCommand.
 * After release the runtime is shut down and every later submission reports START_FAILED.
 */
package unnamed

import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicBoolean

class MainBoard(
    val port: String?,
    override val profile: BoardProfile,
    private val protocol: BoardProtocol,
    private val runtime: SendPort,
    private val serial: SerialDevice?,
    private val portResolver: ((ScreenKind) -> String?)?
) : VendingBoard {
    /**
     * Read once at construction; the supports* checks below use this value rather than reading
     * profile.capabilities again.
     */
    val capabilities: BoardCapabilities = profile.capabilities
    /**
     * Holds the TcnConfig from the most recent openChannel call, and a default TcnConfig() before
     * the first one; readSpring sends it when the driver has no TCN config of its own.
     */
    private var lastTcnConfig = TcnConfig()

    /**
     * Submission and release both synchronize on this lock, so a plan is never submitted while
     * release is shutting the runtime down.
     */
    private val lifecycleLock = Any()
    /**
     * Only release sets this, through compareAndSet, and nothing clears it, so a released board
     * stays released.
     */
    private val released = AtomicBoolean(false)

    override suspend fun sendStatus(): SendStatus = runtime.sendSuspend()

    /**
     * validateCommand accepts modeHex only if, after trimming, it is exactly four hex digits; for
     * example "0a1F" passes and "a1F" is rejected.
     */
    override fun setAdh815RunMode(address: Int, modeHex: String): SendStatus =
        sendCommand(DeviceCommand.WriteAdh815RunMode(address, modeHex))

    /**
     * A plan without frames means the protocol has no encoding for this command on this profile. A
     * non-null result from runtime.buildCommand is a rejection reason. Both cases return
     * UNSUPPORTED without submitting anything.
     */
    private fun dispatchPlan(commandName: String, plan: CommandPlan): SendStatus {
        if (!plan.hasFrames) {
            Logger2.error("MainBoard", "${profile.displayName} does not support $commandName")
            return SendStatus.UNSUPPORTED
        }
        val customRejection = runtime.buildCommand(plan)
        if (customRejection != null) {
            Logger2.error("MainBoard", "${profile.displayName} requires a custom runtime for $commandName: $customRejection")
            return SendStatus.UNSUPPORTED
        }
        return executePlan(plan)
    }

    private fun executePlan(plan: CommandPlan): SendStatus =
        executePlanWithCallback(plan, callback = null)

    /**
     * On a released board the callback is invoked right away with START_FAILED, and the same
     * status is returned. Otherwise the runtime gets the plan, the callback and a lambda that maps
     * each ScreenKind role to a port.
     */
    fun executePlanWithCallback(plan: CommandPlan, callback: ((SendStatus) -> Unit)?): SendStatus = synchronized(lifecycleLock) {
        if (released.get()) {
            callback?.invoke(SendStatus.START_FAILED)
            SendStatus.START_FAILED
        } else runtime.submitPlan({ role -> resolvePortForRole(role) }, plan, callback)
    }

    override fun readConfig(): SendStatus = sendCommand(DeviceCommand.ReadConfig)

    /**
     * Ports are resolved in order: the injected portResolver, then profile.resolvePort with the
     * serial device, then the constructor port for the MAIN role only. A null at any step falls
     * through to the next, so a non-MAIN role with no other match gets null.
     */
    private fun resolvePortForRole(role: ScreenKind): String? =
        portResolver?.invoke(role)
            ?: profile.resolvePort(serial, role)
            ?: port.takeIf { role == ScreenKind.MAIN }

    /**
     * The address is checked only when the profile has ADH815_CONFIG_AWARE. For example, address 7
     * passes without that trait and is rejected with it.
     */
    private fun validateAdh815Address(address: Int): String? {
        if (DriverCapability.ADH815_CONFIG_AWARE !in profile.hardwareTraits) return null
        if (address !in 1..3) return "invalid ADH815 address=$address"
        return null
    }

    /**
     * Returns the first rejection message, or null if the command is acceptable. Each ?: chain
     * stops at the first message, so the order of the checks decides which message is reported.
     * Command types without a branch, such as ReadConfig or ResetBoard, always pass.
     */
    private fun validateCommand(command: DeviceCommand): String? {
        return when (command) {
            is DeviceCommand.OpenChannel -> {
                // Checks the channel first, then chType and lightType. The m102, adh815 and tcn
                // configs are each checked only when the driver features say that config is used.
                validateChannel(command.channel, effectiveBoardCapacity(command.boardCapacity))
                    ?: command.takeIf { it.chType !in 0..2 }?.let { "invalid chType=${it.chType}" }
                    ?: command.takeIf { !isValidLightType(it.lightType) }?.let { "invalid lightType=${it.lightType}" }
                    ?: command.takeIf { profile.driverFeatures().hasM102Config && !it.m102Config.isNormalized() }?.let { "invalid m102Config=${it.m102Config}" }
                    ?: command.takeIf { profile.driverFeatures().hasAdh815Config && !it.adh815Config.isValid() }?.let { "invalid adh815Config=${it.adh815Config}" }
                    ?: command.takeIf { profile.driverFeatures().hasTcnConfig && !it.tcnConfig.isNotEmpty() }?.let { "invalid tcnConfig=${it.tcnConfig}" }
            }
            is DeviceCommand.ReadSpring -> validateChannel(command.channel, effectiveBoardCapacity(command.boardCapacity))
            is DeviceCommand.WriteChannelInventories -> when {
                // Inventories carry no board capacity, so every inventory channel is validated
                // with capacity 0.
                command.inventories.isEmpty() -> "empty channel inventories"
                else -> protocol.validateInventories(command.inventories)
                    ?: command.inventories.firstNotNullOfOrNull { inventory ->
                        validateChannel(inventory.channel, effectiveBoardCapacity(0))
                    }
            }
            is DeviceCommand.OpenSwitch -> when {
                // These ranges match the pickup lock check below, which also allows switch indexes
                // 0..6.
                command.switchIndex !in 0..6 -> "invalid switchIndex=${command.switchIndex}"
                command.type !in 0..1 -> "invalid switch type=${command.type}"
                command.address !in 1..8 -> "invalid switch address=${command.address}"
                else -> null
            }
            is DeviceCommand.OpenLock -> validatePickupLockSwitches(command.switchIndexes)
            is DeviceCommand.CloseLock -> validatePickupLockSwitches(command.switchIndexes)
            is DeviceCommand.ReadTempAddress -> command.takeIf { it.address !in 1..8 }?.let { "invalid temp address=${it.address}" }
            is DeviceCommand.ReadTemps -> command.takeIf { it.maxAddress !in 1..8 }?.let { "invalid max temp address=${it.maxAddress}" }
            is DeviceCommand.ReadAdh815Config -> validateAdh815Address(command.address)
            is DeviceCommand.WriteAdh815Config -> validateAdh815Address(command.address)
                ?: command.takeIf { it.value !in 0..255 }?.let { "invalid config value=${it.value}" }
                // RUN_MODE only accepts the known run mode values.
                ?: command.takeIf {
                    // The 0..255 check runs first, so a RUN_MODE value must pass both that check
                    // and the run-mode list.
                    it.item == MotorSetting.RUN_MODE &&
                        it.value !in MachineSettings.runModeValues()
                }?.let { "invalid ADH815 run mode=${it.value}" }
            is DeviceCommand.WriteAdh815RunMode -> validateAdh815Address(command.address)
                ?: command.takeIf { !it.modeHex.trim().matches(Regex("[0-9a-fA-F]{4}")) }
                    ?.let { "invalid ADH815 run mode=${it.modeHex}" }
            is DeviceCommand.WriteAdh815Temp -> validateAdh815Address(command.address)
                ?: command.takeIf { it.type !in 0..99 }?.let { "invalid ADH815 temp type=${it.type}" }
                ?: command.takeIf { it.value !in Short.MIN_VALUE..Short.MAX_VALUE }
                    ?.let { "invalid ADH815 temp value=${it.value}" }
            is DeviceCommand.OpenAdh815MergedChannel -> {
                // The peer channel, when present, is validated with the same effective capacity as
                // the main channel.
                validateChannel(command.channel, effectiveBoardCapacity(command.boardCapacity))
                    ?: command.peerChannel?.let { peer -> validateChannel(peer, effectiveBoardCapacity(command.boardCapacity)) }
                }
            else -> null
        }
    }

    /**
     * A channel is valid when profile.mapChannel maps it. With capacity 0, which
     * effectiveBoardCapacity returns for drivers that do not use capacity, validChannelOrNull gets
     * 0.
     */
    private fun validateChannel(channel: String, boardCapacity: Int): String? {
        return if (profile.mapChannel(channel, ChannelNumbers.validChannelOrNull(boardCapacity)) == null) "invalid channel=$channel" else null
    }

    private fun validatePickupLockSwitches(switchIndexes: Set<Int>): String? =
        when {
            // An empty set is rejected first, so any() never runs on an empty set.
            switchIndexes.isEmpty() -> "empty pickup lock switchIndexes"
            switchIndexes.any { it !in 0..6 } -> "invalid pickup lock switchIndexes=$switchIndexes"
            else -> null
        }

    /**
     * This when covers every LightDevice: DROP_DETECTION allows 0..1 and the other two allow 0..2.
     */
    private fun isValidLightType(lightType: Int): Boolean =
        when (profile.driverFeatures().lightDevice) {
            LightDevice.DROP_DETECTION -> lightType in 0..1
            LightDevice.LIGHT_WORK_MODE, LightDevice.LIGHT_CURTAIN -> lightType in 0..2
        }

    /**
     * Validation failures return INVALID_ARGUMENT with a warning, while a missing encoding or a
     * runtime refusal returns UNSUPPORTED. The command's simple class name is used as its name in
     * logs.
     */
    private fun sendCommand(command: DeviceCommand): SendStatus {
        val rejection = validateCommand(command)
        if (rejection != null) {
            Logger2.warn("MainBoard", "${profile.displayName} rejected ${command.javaClass.simpleName}: $rejection")
            return SendStatus.INVALID_ARGUMENT
        }
        val plan = protocol.planCommand(command)
        return dispatchPlan(command.javaClass.simpleName, plan)
    }

    // Channel checks only take the board capacity into account when the driver uses it.
    private fun effectiveBoardCapacity(boardCapacity: Int): Int =
        if (!profile.driverFeatures().usesBoardCapacity) 0 else boardCapacity

    /**
     * Sends temperature config and, optionally, board lights as one merged submission, and returns
     * UNSUPPORTED without logging whenever any part cannot be planned. Example: a 2-frame
     * temperature plan with a 500 ms timeout and a 1-frame light plan with a 300 ms timeout merge
     * into 3 frames, DIRECT_SEQUENCE mode and a 500 ms timeout.
     */
    fun writeOnboardTempConfigWithLights(config: OnboardTempConfig, lightByAddress: Map<Int, Boolean>?): SendStatus {
        if (!capabilities.supportsOnboardTempConfig) return SendStatus.UNSUPPORTED
        // boardCount 0 or below is raised to 1, so address 1 is always in range.
        val maxAddress = profile.boardLayout.boardCount.coerceAtLeast(1)
        val tempPlan = protocol.planOnboardTempConfig(OnboardTempConfig.forBoardCount(config, maxAddress))
        if (!tempPlan.hasFrames) return SendStatus.UNSUPPORTED
        var lightPlan: CommandPlan? = null
        if (lightByAddress != null) {
            // Asking for lights on a board that does not support them fails the whole call, so the
            // temperature config is not sent either.
            if (!capabilities.supportsBoardLightConfig) return SendStatus.UNSUPPORTED
            // Addresses outside 1..maxAddress are dropped without notice; for example, boardCount
            // 2 with keys {1, 3} sends only address 1, in ascending key order.
            lightPlan = protocol.planBoardLights(lightByAddress.filterKeys { it in 1..maxAddress }.toSortedMap())
                .takeIf { it.hasFrames } ?: return SendStatus.UNSUPPORTED
        }
        val plans = listOfNotNull(tempPlan, lightPlan)
        // Both plans are merged into one, which only works for plans without reply handling.
        if (plans.any { it.replyType != ReplyType.NONE || it.replyLength != 0 }) return SendStatus.UNSUPPORTED
        val frames = plans.flatMap { it.frames }
        // A single frame in total is sent DIRECT, and any larger count uses DIRECT_SEQUENCE.
        val mode = if (plans.sumOf { it.frames.size } == 1) DispatchMode.DIRECT else DispatchMode.DIRECT_SEQUENCE
        val merged = CommandPlan(frames, mode, timeoutMs = plans.maxOf { it.timeoutMs })
        // The merged plan is a new plan, so the runtime is asked again whether it can build it.
        if (runtime.buildCommand(merged) != null) return SendStatus.UNSUPPORTED
        return executePlan(merged)
    }

    override fun writeAdh815Config(address: Int, item: MotorSetting, value: Int): SendStatus =
        sendCommand(DeviceCommand.WriteAdh815Config(address, item, value))

    override fun writeChannelInventories(inventories: List<ChannelInventory>): SendStatus {
        // An empty list is rejected here without a log message, before any validation runs.
        if (inventories.isEmpty()) return SendStatus.INVALID_ARGUMENT
        return sendCommand(DeviceCommand.WriteChannelInventories(inventories))
    }

    override fun closePickupLock(switchIndexes: Set<Int>): SendStatus =
        sendCommand(DeviceCommand.CloseLock(switchIndexes))

    /**
     * Keys are filtered to 1..boardCount, as in writeBoardLights. On both early failures the
     * callback is invoked with UNSUPPORTED before returning; otherwise executePlanWithCallback
     * handles the callback.
     */
    override fun writeRunModes(runModeByAddress: Map<Int, Int>, callback: ((SendStatus) -> Unit)?): SendStatus {
        val maxAddress = profile.boardLayout.boardCount.coerceAtLeast(1)
        val plan = protocol.planRunModes(runModeByAddress.filterKeys { it in 1..maxAddress }.toSortedMap())
        if (!plan.hasFrames) {
            Logger2.error("MainBoard", "${profile.displayName} does not support run mode config")
            callback?.invoke(SendStatus.UNSUPPORTED)
            return SendStatus.UNSUPPORTED
        }
        val customRejection = runtime.buildCommand(plan)
        if (customRejection != null) {
            Logger2.error("MainBoard", "${profile.displayName} requires a custom runtime for run mode config: $customRejection")
            callback?.invoke(SendStatus.UNSUPPORTED)
            return SendStatus.UNSUPPORTED
        }
        return executePlanWithCallback(plan, callback)
    }

    override fun writeAdh815Temp(address: Int, type: Int, value: Int): SendStatus =
        sendCommand(DeviceCommand.WriteAdh815Temp(address, type, value))

    override fun writeSystemConfig(config: SystemConfig): SendStatus {
        // Only profiles whose systemConfigKind is EASY_TOUCH_SYSTEM_CONFIG can write system
        // config, and every failure here returns UNSUPPORTED without logging.
        if (profile.driverSpec.systemConfigKind != SystemConfigKind.EASY_TOUCH_SYSTEM_CONFIG) return SendStatus.UNSUPPORTED
        val plan = protocol.planSystemConfig(config.settings)
        return if (plan.hasFrames && runtime.buildCommand(plan) == null) executePlan(plan) else SendStatus.UNSUPPORTED
    }

    override fun resetBoard(): SendStatus = sendCommand(DeviceCommand.ResetBoard)

    /**
     * Address 1 uses ReadTemp, which has no validation branch. Any other address goes through
     * ReadTempAddress and must be in 1..8, so 0 or 9 returns INVALID_ARGUMENT.
     */
    override fun readTemp(address: Int): SendStatus =
        if (address == 1) sendCommand(DeviceCommand.ReadTemp) else sendCommand(DeviceCommand.ReadTempAddress(address))

    /**
     * Driver actions skip validateCommand; the protocol's plan is dispatched as it is.
     */
    override fun runDriverAction(action: JsonObject): SendStatus =
        dispatchPlan("DriverAction", protocol.planDriverAction(action))

    override fun openDoor(): SendStatus = sendCommand(DeviceCommand.OpenDoor)

    override fun readTemps(maxAddress: Int): SendStatus = sendCommand(DeviceCommand.ReadTemps(maxAddress))

    override fun selfTest(): SendStatus = sendCommand(DeviceCommand.SelfTest)

    override fun openPickupLock(switchIndexes: Set<Int>): SendStatus =
        sendCommand(DeviceCommand.OpenLock(switchIndexes))

    /**
     * Unlike writeOnboardTempConfigWithLights, this method logs an error on each UNSUPPORTED path.
     */
    override fun writeOnboardTempConfig(config: OnboardTempConfig): SendStatus {
        if (!capabilities.supportsOnboardTempConfig) {
            Logger2.error("MainBoard", "${profile.displayName} does not support onboard temp config")
            return SendStatus.UNSUPPORTED
        }
        val plan = protocol.planOnboardTempConfig(OnboardTempConfig.forBoardCount(config, profile.boardLayout.boardCount.coerceAtLeast(1)))
        if (!plan.hasFrames) {
            Logger2.error("MainBoard", "${profile.displayName} does not support onboard temp config")
            return SendStatus.UNSUPPORTED
        }
        val customRejection = runtime.buildCommand(plan)
        if (customRejection == null) return executePlan(plan)
        Logger2.error("MainBoard", "${profile.displayName} requires a custom runtime for onboard temp config: $customRejection")
        return SendStatus.UNSUPPORTED
    }

    override fun openMergedChannel(channel: String, peerChannel: String?, boardCapacity: Int): SendStatus =
        sendCommand(DeviceCommand.OpenAdh815MergedChannel(channel, peerChannel, boardCapacity))

    override fun checkStatus(): SendStatus = sendCommand(DeviceCommand.CheckStatus)

    override fun release() {
        // Because of the compareAndSet, runtime.shutdown runs at most once, and any later release
        // call does nothing.
        synchronized(lifecycleLock) {
            if (released.compareAndSet(false, true)) {
                runtime.shutdown()
            }
        }
    }

    override fun readAdh815Config(address: Int): SendStatus = sendCommand(DeviceCommand.ReadAdh815Config(address))

    /**
     * Addresses are filtered to 1..boardCount (at least 1) and sorted before planning, so keys
     * outside that range are never sent.
     */
    override fun writeBoardLights(enabledByAddress: Map<Int, Boolean>): SendStatus {
        if (!capabilities.supportsBoardLightConfig) {
            Logger2.error("MainBoard", "${profile.displayName} does not support board light config")
            return SendStatus.UNSUPPORTED
        }
        val maxAddress = profile.boardLayout.boardCount.coerceAtLeast(1)
        val plan = protocol.planBoardLights(enabledByAddress.filterKeys { it in 1..maxAddress }.toSortedMap())
        if (!plan.hasFrames) {
            Logger2.error("MainBoard", "${profile.displayName} does not support board light config")
            return SendStatus.UNSUPPORTED
        }
        val customRejection = runtime.buildCommand(plan)
        if (customRejection == null) return executePlan(plan)
        Logger2.error("MainBoard", "${profile.displayName} requires a custom runtime for board light config: $customRejection")
        return SendStatus.UNSUPPORTED
    }

    override fun readSpring(channel: String, lightType: Int, boardCapacity: Int, tcnConfig: TcnConfig): SendStatus {
        // When the driver has no TCN config, the tcnConfig argument is ignored and the value
        // stored by the last openChannel is sent instead.
        val effectiveTcnConfig = if (!profile.driverFeatures().hasTcnConfig) lastTcnConfig else tcnConfig
        return sendCommand(DeviceCommand.ReadSpring(channel, lightType, boardCapacity, effectiveTcnConfig))
    }

    override fun cancelPending() {
        // This call does not take lifecycleLock and does not check released, so it goes to the
        // runtime even after release.
        runtime.cancelPending()
    }

    override fun clearFault(): SendStatus = sendCommand(DeviceCommand.ClearFault)

    override fun readMotorStatus(address: Int): SendStatus = sendCommand(DeviceCommand.ReadMotorStatus(address))

    override fun openChannel(
        channel: String,
        chType: Int,
        lightType: Int,
        runMode: Int,
        reverseWiring: Boolean,
        boardCapacity: Int,
        m102Config: M102Config,
        adh815Config: MachineSettings,
        tcnConfig: TcnConfig
    ): SendStatus {
        // The config is stored before validation, so an openChannel that is later rejected still
        // changes what readSpring sends.
        lastTcnConfig = tcnConfig
        return sendCommand(
            DeviceCommand.OpenChannel(
                channel, chType, lightType, runMode, reverseWiring, boardCapacity, m102Config, adh815Config, tcnConfig
            )
        )
    }

    override fun openSwitch(switchIndex: Int, type: Int, address: Int): SendStatus =
        sendCommand(DeviceCommand.OpenSwitch(switchIndex, type, address))

}

/*
 * Builds main boards and turns capability payloads, stored environment JSON and commands into
 * typed configs and board calls. Gson parses the JSON, and the result is routed by profile id and
 * the profile's extraConfigSpec to one of two shared runtimes (relay or M102) or to direct board
 * writes. For "s102" boards, applySettings must run before capability or environment calls so
 * m102CabinetCount holds the active board count; until then the defaults are built for one
 * cabinet. Board events feed temperature and humidity into the same runtimes unless background
 * commands are paused. release shuts down both runtimes before the board itself.
 */
package com.syravio.temon_mainboard.workflow

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.api.BoardWorkflow
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BoardEnvironmentConfig
import com.syravio.temon_mainboard.core.DefaultMainBoard
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.core.EnvironmentConfig
import com.syravio.temon_mainboard.core.LightControlConfig
import com.syravio.temon_mainboard.core.LightControlMode
import com.syravio.temon_mainboard.core.LightSettingSpec
import com.syravio.temon_mainboard.core.M102EnvironmentConfig
import com.syravio.temon_mainboard.core.M102LightControl
import com.syravio.temon_mainboard.core.M102ThermostatControl
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.OnboardTempConfig
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.TemperatureSettingSpec

internal open class DefaultBoardWorkflow : BoardWorkflow {
    /**
     * One Gson instance serves every parse. Each call site wraps parsing in runCatching and turns
     * a failure into INVALID_ARGUMENT or a default.
     */
    private val gson = Gson()
    /**
     * Both runtimes are held per workflow, not per board, so every board passed to this workflow
     * shares their state.
     */
    private val relayEnvironment = RelayEnvironmentRuntime()
    private val m102Environment = M102EnvironmentRuntime()
    /**
     * Starts at 1 and changes only in applySettings for driverId "s102". It sizes the M102
     * defaults and is passed to every m102Environment.apply call.
     */
    private var m102CabinetCount = 1
    @Volatile
    private var backgroundCommandsPaused = false

    override fun createBoard(
        definition: BoardDefinition,
        port: String,
        serial: BoardSerialSettings,
        protocol: MainBoardProtocol,
        portResolver: (PortRole) -> String
    ): MainBoard {
        // The profile's factory builds the runtime from the chosen protocol, and DefaultMainBoard
        // then receives both.
        val executor = definition.profile.runtimeFactory(protocol)
        return DefaultMainBoard(
            port = port,
            profile = definition.profile,
            protocol = protocol,
            runtime = executor,
            serial = serial,
            portResolver = portResolver
        )
    }

    /**
     * Sends nothing to the board. It only records the cabinet count and returns SENT whatever the
     * settings hold.
     */
    override suspend fun applySettings(
        definition: BoardDefinition,
        board: MainBoard,
        settings: JsonObject
    ): BoardCommandResult? {
        if (definition.driverId == "s102") {
            m102CabinetCount = definition.activeBoardCount(settings)
        }
        return BoardCommandResult.SENT
    }

    override fun applyCapability(
        board: MainBoard,
        capability: BoardCapability,
        payload: JsonObject,
        environment: JsonObject
    ): BoardCommandResult {
        // The payload is merged with the stored environment. For example, a THERMOSTAT payload
        // without "lightControl" takes its light part from environment.light. Each part that is
        // missing or fails to parse falls back to the defaults for m102CabinetCount.
        if (board.profile.id == "s102") {
            // If the environment JSON cannot be parsed, an empty EnvironmentConfig is used, so
            // both parts come only from the payload or the defaults.
            val envConfig = runCatching {
                gson.fromJson(environment, EnvironmentConfig::class.java)
            }.getOrNull() ?: EnvironmentConfig()
            val defaults = M102EnvironmentConfig.defaults(m102CabinetCount)
            val thermostatPayload = if (capability == BoardCapability.THERMOSTAT) {
                payload
            } else {
                envConfig.thermostat
            }
            // A payload that carries "lightControl" also supplies the light part, even when the
            // capability is THERMOSTAT.
            val lightPayload = if (capability == BoardCapability.LIGHT || payload.has("lightControl")) {
                payload
            } else {
                envConfig.light
            }
            val config = M102EnvironmentConfig(
                thermostatControl = thermostatPayload?.let { source ->
                    runCatching { parseThermostatControl(source) }.getOrNull()
                        ?: defaults.thermostatControl
                } ?: defaults.thermostatControl,
                lightControl = lightPayload?.let { source ->
                    runCatching { parseLightControl(source) }.getOrNull()
                        ?: defaults.lightControl
                } ?: defaults.lightControl,
                compressorDelayEnabled = thermostatPayload?.get("compressorDelayEnabled")?.asBoolean
                    ?: defaults.compressorDelayEnabled
            )
            return m102Environment.apply(board, config, m102CabinetCount)
        }
        // This check comes before the BASIC_CONTROL check, so Easy Touch profiles send every
        // capability, BASIC_CONTROL included, through the cabinet merge.
        if (board.profile.extraConfigSpec.temperature == TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG ||
            board.profile.extraConfigSpec.light == LightSettingSpec.EASY_TOUCH_SYSTEM_CONFIG
        ) {
            return applyEasyTouchCapability(board, capability, payload, environment)
        }
        if (capability == BoardCapability.BASIC_CONTROL) return BoardCommandResult.UNSUPPORTED
        if (capability == BoardCapability.LIGHT) {
            if (board.profile.extraConfigSpec.light == LightSettingSpec.CUSTOM_BOARD_ENVIRONMENT) {
                return applyEnvironment(board, payload)
            }
            // Light settings may arrive nested under "lightControl" or as the whole payload.
            val lightControl = payload.get("lightControl") ?: payload
            val config = runCatching { gson.fromJson(lightControl, LightControlConfig::class.java) }
                .getOrNull() ?: return BoardCommandResult.INVALID_ARGUMENT
            return when (board.profile.extraConfigSpec.light) {
                LightSettingSpec.BOARD_LIGHT_CONFIG -> {
                    // The mode is shared by all listed addresses. For example, addresses [1, 2]
                    // with ALWAYS_ON become {1=true, 2=true}, and any other mode makes both false.
                    val alwaysOn = config.mode == LightControlMode.ALWAYS_ON
                    board.writeBoardLightConfig(config.addresses.associateWith { alwaysOn })
                }
                LightSettingSpec.RELAY_CABINET_LIGHT -> relayEnvironment.applyLightOnly(board, config)
                LightSettingSpec.CUSTOM_BOARD_ENVIRONMENT -> BoardCommandResult.INVALID_ARGUMENT
                LightSettingSpec.EASY_TOUCH_SYSTEM_CONFIG -> applyEasyTouchCapability(board, capability, payload, environment)
                LightSettingSpec.UNSUPPORTED -> BoardCommandResult.UNSUPPORTED
            }
        }
        // For non-light capabilities, a nested "onboardTempConfig" wins, then "thermostatControl",
        // then the payload itself.
        val thermostatPayload = payload.getAsJsonObject("onboardTempConfig")
            ?: payload.getAsJsonObject("thermostatControl")
            ?: payload
        return when (board.profile.extraConfigSpec.temperature) {
            TemperatureSettingSpec.ONBOARD_TEMP_CONFIG -> {
                applyOnboardCapability(board, thermostatPayload)
            }
            TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT -> {
                val config = runCatching {
                    // The thermostat settings are wrapped under "thermostatControl" so they parse
                    // as the matching field of BoardEnvironmentConfig. deepCopy keeps the caller's
                    // JSON tree out of the new object.
                    gson.fromJson(
                        JsonObject().apply { add("thermostatControl", thermostatPayload.deepCopy()) },
                        BoardEnvironmentConfig::class.java
                    )
                }.getOrNull() ?: return BoardCommandResult.INVALID_ARGUMENT
                relayEnvironment.apply(board, config)
            }
            TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG -> {
                // This branch passes the original payload, not the thermostatPayload picked above.
                applyEnvironment(board, payload)
            }
            TemperatureSettingSpec.CUSTOM_BOARD_ENVIRONMENT -> applyEnvironment(board, payload)
            TemperatureSettingSpec.UNSUPPORTED -> BoardCommandResult.UNSUPPORTED
        }
    }

    /**
     * The wrapped config carries no lightControl, so applyOnboardEnvironment writes temperature
     * settings only.
     */
    private fun applyOnboardCapability(board: MainBoard, payload: JsonObject): BoardCommandResult {
        val config = runCatching {
            gson.fromJson(payload, OnboardTempConfig::class.java)
        }.getOrNull() ?: return BoardCommandResult.INVALID_ARGUMENT
        return applyOnboardEnvironment(board, BoardEnvironmentConfig(onboardTempConfig = config))
    }

    // Returns the object holding the "cabinets" array, either itself or its nested "easyTouch" object.
    private fun resolveCabinetSource(obj: JsonObject?): JsonObject? {
        if (obj == null) return null
        if (obj.has("cabinets") && obj.get("cabinets").isJsonArray) return obj
        // The nested "easyTouch" object is returned whenever it has a "cabinets" key; unlike the
        // check above, this one does not test that the value is an array.
        return obj.get("easyTouch")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.takeIf { it.has("cabinets") }
    }

    /**
     * Takes a base object from the stored environment and overlays per-cabinet fields from the
     * payload, matched by cabinetType. The cabinets are then sorted, parsed as
     * EasyTouchEnvironmentConfig, sanitized and applied through applyEnvironment.
     */
    private fun applyEasyTouchCapability(
        board: MainBoard,
        capability: BoardCapability,
        payload: JsonObject,
        environment: JsonObject
    ): BoardCommandResult {
        val config = runCatching { gson.fromJson(environment, EnvironmentConfig::class.java) }
            .getOrNull() ?: EnvironmentConfig()
        // The payload supplies the new values. Its cabinets are only the base when neither stored
        // snapshot has a cabinets array.
        val thermostatSource = resolveCabinetSource(payload)
        // For LIGHT the stored thermostat snapshot is tried first, then the stored light snapshot.
        // Other capabilities try the light snapshot first, so the base keeps whatever fields the
        // other capability last stored.
        val lightSource = resolveCabinetSource(
            if (capability == BoardCapability.LIGHT) config.thermostat else config.light
        )
        val snapshotSource = resolveCabinetSource(
            if (capability == BoardCapability.LIGHT) config.light else config.thermostat
        )
        val source = lightSource ?: snapshotSource ?: thermostatSource
        val result = source?.deepCopy() ?: JsonObject()
        // Makes sure a cabinets array exists even when every source was null.
        val cabinets = result.getAsJsonArray("cabinets") ?: JsonArray().also { result.add("cabinets", it) }
        // Cabinets are keyed by cabinetType. An entry without one is keyed null, and with
        // duplicate types the later entry replaces the earlier.
        val currentCabinets = cabinets.mapNotNull { element ->
            element.takeIf { it.isJsonObject }?.asJsonObject
        }.associateBy {
            it.get("cabinetType")?.asInt
        }.toMutableMap()
        // When the payload's cabinets carry lightMode, light fields are copied along with the
        // thermostat fields even for a non-LIGHT capability.
        val hasLightFieldsInThermostatSource = thermostatSource
            ?.getAsJsonArray("cabinets")
            ?.any { it.isJsonObject && it.asJsonObject.has("lightMode") } == true
        val fields = if (capability == BoardCapability.LIGHT) {
            listOf("lightMode", "lightStartMinute", "lightEndMinute")
        } else if (hasLightFieldsInThermostatSource) {
            listOf(
                "leftMode", "rightMode",
                "coolingTarget", "heatingTarget",
                "energyEnabled", "energyStartMinute", "energyEndMinute",
                "lightMode", "lightStartMinute", "lightEndMinute"
            )
        } else {
            listOf(
                "leftMode", "rightMode",
                "coolingTarget", "heatingTarget",
                "energyEnabled", "energyStartMinute", "energyEndMinute"
            )
        }
        // Only the listed fields are copied, and all other fields of the stored cabinet are kept.
        // For example, stored {cabinetType:1, coolingTarget:5, lightMode:1} with LIGHT payload
        // {cabinetType:1, lightMode:2, coolingTarget:9} gives {cabinetType:1, coolingTarget:5,
        // lightMode:2}.
        thermostatSource?.getAsJsonArray("cabinets")?.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val source = element.asJsonObject
            // Payload cabinets without a cabinetType are skipped.
            val cabinetType = source.get("cabinetType")?.asInt ?: return@forEach
            // The stored cabinet is copied, so the base JSON is not changed while the target is
            // built.
            val target = currentCabinets[cabinetType]?.deepCopy()
                ?: JsonObject().apply { addProperty("cabinetType", cabinetType) }
            fields.forEach { field ->
                source.get(field)?.let { target.add(field, it.deepCopy()) }
            }
            currentCabinets[cabinetType] = target
        }
        val sortedCabinets = JsonArray()
        // Cabinets are ordered by their position in CABINET_TYPE_ORDER. Missing or unlisted types
        // get Int.MAX_VALUE and go last, and the stable sort keeps their relative order.
        currentCabinets.values.sortedWith(compareBy {
            EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.indexOf(it.get("cabinetType")?.asInt ?: Int.MAX_VALUE)
                .takeIf { index -> index >= 0 } ?: Int.MAX_VALUE
        }).forEach(sortedCabinets::add)
        result.add("cabinets", sortedCabinets)
        val easyConfig = runCatching {
            gson.fromJson(result, EasyTouchEnvironmentConfig::class.java)
        }.getOrNull() ?: return BoardCommandResult.INVALID_ARGUMENT
        // The sanitized config is turned back into JSON because applyEnvironment parses it again.
        val sanitized = gson.toJsonTree(easyConfig.sanitized()).asJsonObject
        return applyEnvironment(board, sanitized)
    }

    /**
     * A single writeOnboardEnvironment call on a DefaultMainBoard is preferred. Otherwise
     * temperature and light are written separately, and the light write is skipped unless the
     * temperature write returns SENT.
     */
    private fun applyOnboardEnvironment(board: MainBoard, config: BoardEnvironmentConfig): BoardCommandResult {
        val onboardConfig = config.onboardTempConfig ?: return BoardCommandResult.INVALID_ARGUMENT
        // Light addresses are only written when the profile's light spec is BOARD_LIGHT_CONFIG;
        // any other spec ignores config.lightControl here.
        val lightAddresses = config.lightControl
            ?.takeIf { board.profile.extraConfigSpec.light == LightSettingSpec.BOARD_LIGHT_CONFIG }
            ?.let { control ->
                val alwaysOn = control.mode == LightControlMode.ALWAYS_ON
                control.addresses.associateWith { alwaysOn }
            }
        // This is null when the board is not a DefaultMainBoard or when writeOnboardEnvironment
        // returns null, and either case leads to the two separate writes.
        val environmentResult = (board as? DefaultMainBoard)
            ?.writeOnboardEnvironment(onboardConfig, lightAddresses)
        if (environmentResult != null) return environmentResult

        val tempResult = board.writeOnboardTempConfig(onboardConfig)
        if (tempResult != BoardCommandResult.SENT) return tempResult
        return lightAddresses?.let { board.writeBoardLightConfig(it) } ?: BoardCommandResult.SENT
    }

    /**
     * Looks under "thermostatControl", then "thermostat", and finally parses the whole object as
     * the control itself.
     */
    private fun parseThermostatControl(obj: JsonObject): M102ThermostatControl? {
        return obj.getAsJsonObject("thermostatControl")
            ?.let { gson.fromJson(it, M102ThermostatControl::class.java) }
            ?: obj.getAsJsonObject("thermostat")
                ?.let { gson.fromJson(it, M102ThermostatControl::class.java) }
            ?: gson.fromJson(obj, M102ThermostatControl::class.java)
    }

    private fun parseLightControl(payload: JsonObject): M102LightControl? {
        return payload.getAsJsonObject("lightControl")
            ?.let { gson.fromJson(it, M102LightControl::class.java) }
            ?: gson.fromJson(payload, M102LightControl::class.java)
    }

    /**
     * "s102" boards parse the config as M102EnvironmentConfig. Other boards parse it as
     * BoardEnvironmentConfig and route by temperature spec, and any spec other than the two listed
     * returns UNSUPPORTED.
     */
    override fun applyEnvironment(board: MainBoard, config: JsonObject): BoardCommandResult {
        if (board.profile.id == "s102") {
            val m102Config = runCatching { gson.fromJson(config, M102EnvironmentConfig::class.java) }
                .getOrNull() ?: return BoardCommandResult.INVALID_ARGUMENT
            return m102Environment.apply(board, m102Config, m102CabinetCount)
        }
        val environmentConfig = runCatching { gson.fromJson(config, BoardEnvironmentConfig::class.java) }
            .getOrNull() ?: return BoardCommandResult.INVALID_ARGUMENT
        return when (board.profile.extraConfigSpec.temperature) {
            TemperatureSettingSpec.ONBOARD_TEMP_CONFIG -> {
                applyOnboardEnvironment(board, environmentConfig)
            }
            TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT -> relayEnvironment.apply(board, environmentConfig)
            else -> BoardCommandResult.UNSUPPORTED
        }
    }

    /**
     * Each command maps to exactly one board call, and its result is returned unchanged.
     */
    override fun execute(board: MainBoard, command: MainBoardCommand): BoardCommandResult = when (command) {
        MainBoardCommand.ReadVersion -> board.readVersion()
        MainBoardCommand.Restart -> board.restart()
        is MainBoardCommand.OpenChannel -> board.openChannel(command)
        is MainBoardCommand.ReadSpring -> board.readSpring(command)
        is MainBoardCommand.WriteChannelInventories -> board.setChannelInventories(command.inventories)
        is MainBoardCommand.WriteChannelPrices -> board.setChannelPrices(command.prices)
        MainBoardCommand.OpenMachineDoor -> board.openMachineDoor()
        MainBoardCommand.OpenDeviceDoor -> board.openDeviceDoor()
        MainBoardCommand.CloseMachineDoor -> board.closeMachineDoor()
        is MainBoardCommand.OpenSwitch -> board.openSwitch(command.switchIndex, command.type, command.address)
        is MainBoardCommand.OpenLock -> board.openLock(command.switchIndexes)
        is MainBoardCommand.CloseLock -> board.closeLock(command.switchIndexes)
        MainBoardCommand.LightOpen -> board.lightOpen()
        MainBoardCommand.LightRead -> board.lightRead()
        MainBoardCommand.LightClose -> board.lightClose()
        MainBoardCommand.ReadTemp -> board.readTemp()
        is MainBoardCommand.ReadTemps -> board.readTemps(command.maxAddress)
        is MainBoardCommand.ReadTempAddress -> board.readTemp(command.address)
        is MainBoardCommand.ReadHumidity -> board.readHumidity(command.address)
        is MainBoardCommand.ReadAdh815Config -> board.readAdh815Config(command.address)
        is MainBoardCommand.WriteAdh815Config -> board.writeAdh815Config(command.address, command.item, command.value)
        is MainBoardCommand.WriteAdh815RunMode -> board.writeAdh815RunMode(command.address, command.modeHex)
        is MainBoardCommand.WriteAdh815Temp -> board.writeAdh815Temp(command.address, command.type, command.value)
        is MainBoardCommand.OpenAdh815MergedChannel -> board.openAdh815MergedChannel(
            command.channel,
            command.peerChannel,
            command.boardCapacity
        )
    }

    /**
     * Six action names are mapped to typed commands. A missing "action" or any other name hands
     * the whole object to board.executeAction.
     */
    override fun executeAction(board: MainBoard, action: JsonObject): BoardCommandResult {
        return when (action.get("action")?.asString) {
            "READ_VERSION" -> execute(board, MainBoardCommand.ReadVersion)
            "OPEN_MACHINE_DOOR" -> execute(board, MainBoardCommand.OpenMachineDoor)
            "CLOSE_MACHINE_DOOR" -> execute(board, MainBoardCommand.CloseMachineDoor)
            "LIGHT_OPEN" -> execute(board, MainBoardCommand.LightOpen)
            "LIGHT_CLOSE" -> execute(board, MainBoardCommand.LightClose)
            "RESTART" -> execute(board, MainBoardCommand.Restart)
            else -> board.executeAction(action)
        }
    }

    override fun onBoardEvent(board: MainBoard, event: BoardEvent) {
        // While paused, events are dropped rather than queued, so readings that arrive in that
        // time never reach either runtime.
        if (backgroundCommandsPaused) return
        when (event) {
            is BoardEvent.TemperatureReceived -> if (board.profile.id == "s102") {
                m102Environment.onTemperature(board, event.temperature)
            } else {
                relayEnvironment.onTemperature(board, event.temperature)
            }
            is BoardEvent.HumidityReceived -> if (board.profile.id == "s102") {
                m102Environment.onHumidity(board, event.humidity)
            } else {
                relayEnvironment.onHumidity(board, event.humidity)
            }
            is BoardEvent.FujiPriceSync,
            is BoardEvent.FujiDiagnostic -> Unit
            else -> Unit
        }
    }

    fun backgroundCommandsAllowed(): Boolean = !backgroundCommandsPaused

    /**
     * The flag is set before the runtimes are paused, so onBoardEvent stops forwarding events no
     * later than the runtimes stop.
     */
    override fun setBackgroundCommandsPaused(backgroundCommandsPaused: Boolean) {
        this.backgroundCommandsPaused = backgroundCommandsPaused
        relayEnvironment.setPaused(backgroundCommandsPaused)
        m102Environment.setPaused(backgroundCommandsPaused)
    }

    override fun release(board: MainBoard) {
        // Both shared runtimes are released whichever board is passed, and the board is released
        // last.
        relayEnvironment.release()
        m102Environment.release()
        board.release()
    }
}

/*
 * Turns a board profile into editable setting descriptors and then into a complete board
 * definition. buildSettings and buildProfileSettings read the profile's command options and extra
 * config to produce SettingField lists, one set per board group. createBoardSession wraps those
 * lists in schemas and picks validators, the environment parser and the editor from the
 * temperature mode. It also wires in the codecs and factories. createProfile builds the profile
 * these functions consume, and countPorts and validatePorts read the optional extra serial ports
 * from JSON settings. The object holds no mutable state; the capacity set is its only shared data
 * used across functions.
 */
package unnamed

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object BoardSettings2 {
    val encryptedSetting: SettingField = SettingField("encrypted", "加密协议", ValueType.BOOLEAN)

    /**
     * Supplies the bounds and option list of the boardCapacity field. A Set has no guaranteed
     * order, so that field sorts it explicitly rather than relying on declaration order.
     */
    val supportedBoardCapacities: Set<Int> = setOf(50, 60, 70, 80, 90, 100, 140)

    /** Environment settings derived from the profile's light and temperature configuration. */
    fun buildProfileSettings(profile: BoardProfile): List<SettingField> = buildList {
        // The light toggle appears for every light type except UNSUPPORTED.
        if (profile.extraConfigSpec.light != BoardType.UNSUPPORTED) {
            add(SettingField("lightEnabled", "主板灯光", ValueType.BOOLEAN))
        }
        // At most one temperature field is added; any other mode adds nothing, so the result can
        // be empty.
        when (profile.extraConfigSpec.temperature) {
            TempControlMode.ONBOARD_TEMP_CONFIG -> add(SettingField("onboardTempConfig", "分柜板载温控", ValueType.STRING))
            TempControlMode.ACTIVE_RELAY_THERMOSTAT -> add(SettingField("thermostatControl", "分柜继电器温控", ValueType.STRING))
            else -> Unit
        }
    }

    /** Builds the settings enabled by the profile's command options, one per key. */
    fun buildSettings(profile: BoardProfile, custom: List<SettingField>): List<SettingField> {
        val options = profile.commandOptions
        // The caller's custom fields go first. The final distinctBy keeps the first field seen for
        // each key, so a custom field overrides a generated one with the same key.
        return custom.toMutableList().apply {

            // With the current set this gives min 50, max 140, options "50","60",…,"140", and
            // labels such as "50" to "50路".
            if (options.boardCapacity) {
                add(
                    SettingField(
                        key = "boardCapacity",
                        title = "单板货道数",
                        type = ValueType.INTEGER,
                        min = supportedBoardCapacities.minOrNull()?.toLong(),
                        max = supportedBoardCapacities.maxOrNull()?.toLong(),
                        options = supportedBoardCapacities.sorted().map(Int::toString),
                        optionLabels = supportedBoardCapacities.associate { it.toString() to "${it}路" },
                    ),
                )
            }

            // A maxBoards of zero or below still yields one group, so per-group fields are always
            // generated.
            val boardCount = profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)
            // One pass per board group; with boardCount 3 the second pass produces keys such as
            // group2ChannelType and titles prefixed with "板组2 - ".
            for (boardIndex in 1..boardCount) {
                // The prefix is omitted for one-board products.
                val prefix = if (boardCount == 1) "" else "板组${boardIndex} - "
                // The suffix is used as the leading part of joinKey, so "group2" plus
                // "channelType" becomes "group2ChannelType"; for one board the key is left bare.
                val suffix = if (boardCount == 1) "" else "group$boardIndex"
                fun groupKey(key: String): String = joinKey(suffix, key)

                // Stored values are list indices "0" to "2", not the label text; see
                // makeEnumSetting.
                if (options.channelType) {
                    add(
                        makeEnumSetting(
                            groupKey("channelType"), "${prefix}出货执行方式", listOf("未设置", "电机货道", "锁控通道"),
                        ),
                    )
                }
                // Both the title and the label list come from lightTypeMode, so the two when
                // blocks must stay aligned mode by mode.
                if (options.lightType) {
                    add(
                        makeEnumSetting(
                            groupKey("lightType"), "$prefix${when (options.lightTypeMode) {
                                LightDevice.LIGHT_WORK_MODE -> "光幕工作模式"
                                LightDevice.DROP_DETECTION -> "掉货检测"
                                LightDevice.LIGHT_CURTAIN -> "光幕类型"
                            }}", when (options.lightTypeMode) {
                                // Three labels give values 0 to 2, and max is 2.
                                LightDevice.LIGHT_WORK_MODE -> listOf("不参考光幕", "自检到位停止", "掉货检测停止")
                                // Two labels give values 0 and 1, and max is 1.
                                LightDevice.DROP_DETECTION -> listOf("关闭", "开启")
                                LightDevice.LIGHT_CURTAIN -> listOf("无光幕", "简易光幕", "盒装光幕")
                            },
                        ),
                    )
                }
                // Two fields are added. The output-port field is shown only while this group's
                // dcLock value is "true". It offers 0 to 6, labelled DO0 to DO6, and defaults to
                // "0".
                if (options.dcLock) {
                    SettingField(
                        key = groupKey("dcLock"),
                        title = prefix + "取物锁",

                        type = ValueType.BOOLEAN,
                    ).also { add(it) }
                    SettingField(
                        key = groupKey("pickupLockSwitchIndex"),
                        title = prefix + "取物锁输出口",
                        type = ValueType.INTEGER,
                        min = 0,
                        max = 6,
                        options = (0..6).map(Int::toString),
                        optionLabels = (0..6).associate { it.toString() to "DO$it" },
                        visibleWhen = SettingVisibilityCondition(key = groupKey("dcLock"), value = "true"),
                        defaultValue = "0",
                    ).also { add(it) }
                }

                if (options.runMode) {
                    // A raw byte-range value with no option list.
                    SettingField(groupKey("runMode"), prefix + "运行模式", ValueType.INTEGER, min = 0, max = 255).also { add(it) }
                }
                if (options.reverseWiring) {
                    SettingField(groupKey("reverseWiring"), prefix + "电机反接线", ValueType.BOOLEAN).also { add(it) }
                }
                if (options.m102Config) {
                    // The keys are held in vals because later fields in this block reference them
                    // in their visibility conditions.
                    val motorKey = groupKey("motorType")
                    val strategyKey = groupKey("vendStrategy")
                    SettingField(
                        motorKey, prefix + "电机类型", ValueType.ENUM,
                        options = HardwareConfig.motorTypes,
                        optionLabels = mapOf(
                            "00" to "00 无反馈电磁铁", "01" to "01 两线有反馈电磁铁",
                            "02" to "02 两线制电机", "03" to "03 三线制电机",
                            "04" to "04 12秒电插锁", "05" to "05 共正型两线电机",
                            "06" to "06 强三皮带", "07" to "07 挂钩货道",
                            "08" to "08 时间控制型电磁锁", "09" to "09 三线有反馈电磁锁",
                            "0A" to "0A 反线序两线电机", "0B" to "0B 反线序三线电机",
                            "0C" to "0C 反线序无反馈电磁铁", "0D" to "0D 共正型无反馈电磁锁",
                        ),
                        defaultValue = "03",
                    ).also { add(it) }
                    // Passed as the third argument of the action-time visibility condition, next
                    // to the motor key and "07"; how these combine is decided by
                    // SettingVisibilityCondition.
                    val delayMotorTypes = setOf("08")
                    // The range is 1 to 100 in the title's 0.1-second unit, so the default "2" is
                    // 0.2 seconds.
                    SettingField(
                        groupKey("actionTime"), prefix + "动作时间（0.1秒）", ValueType.INTEGER, min = 1, max = 100,
                        visibleWhen = SettingVisibilityCondition(motorKey, "07", delayMotorTypes),
                        defaultValue = "2",
                    ).also { add(it) }
                    SettingField(groupKey("lightCurtain"), prefix + "光幕类型", ValueType.ENUM,
                        options = listOf("none", "curtain01", "curtain02"),
                        optionLabels = mapOf("none" to "无光幕", "curtain01" to "光幕01", "curtain02" to "光幕02"),
                        defaultValue = "none").also { add(it) }
                    SettingField(
                        strategyKey, prefix + "出货策略", ValueType.ENUM,
                        options = listOf("normal", "microDelay", "timeoutA0"),
                        optionLabels = mapOf("normal" to "普通", "microDelay" to "微动延迟", "timeoutA0" to "超时A0"),
                        defaultValue = "normal",
                    ).also { add(it) }
                    // Shown only when this group's strategy field equals "microDelay". The default
                    // is "10".
                    SettingField(
                        groupKey("microSwitchDelay"), prefix + "微动延迟", ValueType.INTEGER, min = 0, max = 255,
                        visibleWhen = SettingVisibilityCondition(strategyKey, "microDelay"),
                        defaultValue = "10",
                    ).also { add(it) }
                }

                // Option codes come from MachineSettings.codes(), and zip pairs the code at each
                // position with the label at the same position. zip stops at the shorter list, so
                // codes beyond the fourteen labels get no label. toMap keeps the last label if a
                // code repeats.
                if (options.adh815Config) {
                    SettingField(
                        key = groupKey("adh815RunMode"), title = prefix + "运行模式", type = ValueType.ENUM,
                        options = MachineSettings.codes().map(Int::toString),
                        optionLabels = MachineSettings.codes().map(Int::toString).zip(
                            listOf("三线电机", "三线电机+掉货检测", "两线电机", "两线电机+掉货检测",
                                "履带电机带反馈", "履带电机带反馈+掉货检测", "履带电机无反馈+掉货检测",
                                "60电机40电磁锁+三线电机", "60电机40电磁锁+三线电机+掉货检测", "60电机40电磁锁+两线电机", "60电机40电磁锁+两线电机+掉货检测",
                                "60电机40电磁锁+履带电机带反馈", "60电机40电磁锁+履带电机带反馈+掉货检测", "60电机40电磁锁+履带电机无反馈+掉货检测"),
                        ).toMap(),
                    ).also { add(it) }
                    // joinKey(suffix, …) gives the same result as groupKey here.
                    SettingField(joinKey(suffix, "adh815LineSequence"), prefix + "线序", ValueType.BOOLEAN).also { add(it) }
                    SettingField(
                        joinKey(suffix, "adh815PositiveNegative"), prefix + "正反转", ValueType.BOOLEAN
                    ).also { add(it) }
                    SettingField(joinKey(suffix, "adh815MotorThreshold"), prefix + "电机阈值", ValueType.INTEGER, min = 0, max = 255).also { add(it) }
                }

                if (options.tcnConfig) {
                    SettingField(groupKey("shipCheck"), prefix + "掉货检测", ValueType.BOOLEAN).also { add(it) }
                }
            }
        }.distinctBy { it.key }
    }

    /** Joins a group prefix and a key in camel case; an empty prefix leaves the key unchanged. */
    fun joinKey(prefix: String, key: String): String = if (prefix.isEmpty()) key else prefix + key.replaceFirstChar(Char::uppercaseChar)

    /**
     * The tertiary port is checked first, so a tertiary port without a secondary one still counts
     * as 3; validatePorts reports that combination as an error.
     */
    fun countPorts(settings: JsonObject): Int = when {
        settings.getOptionalString("tertiaryPort") != null -> 3
        settings.getOptionalString("secondaryPort") != null -> 2
        else -> 1
    }

    /**
     * Returns the trimmed string, or null when the key is missing, is not a string primitive, or
     * is blank after trimming. Any exception is also turned into null.
     */
    private fun JsonObject.getOptionalString(key: String): String? = runCatching {
        (get(key) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString?.trim()?.takeIf(String::isNotEmpty)
    }.getOrNull()

    /** Assembles the board definition from a profile, its settings and its handlers. */
    fun createBoardSession(
        profile: BoardProfile, settings: List<SettingField> = emptyList(), environment: List<SettingField> = emptyList(),
        environmentParser: JsonResponseParser<JsonObject>? = null, actionCodec: JsonResponseParser<JsonObject> = NullJsonResponseParser(), serialSettings: (BoardSerialConfig, JsonObject) -> SerialDevice = { serial, _ -> serial }, additionalPortSettings: Map<BoardRole, String> = emptyMap(),
        settingsValidator: (JsonObject) -> String? = { null }, activeBoardCountResolver: (JsonObject) -> Int = { profile.channelMappingPolicy.maxBoards },
        editorProvider: EditorType = SchemaEditorType, workflow: () -> BoardAdapter = { CommandHandler() }, vendCodebook: VendCodebook, protocolFactory: ((String, VendCodebook) -> HandlerFactory)? = null, timeoutMs: Long = 2_000L, fallbackMachineCapacity: Long = -1,
    ): BoardDefinition {
        // Custom fields from the caller are merged with the generated ones here; the same schema
        // instance is shared with the validator and the definition.
        val settingsSchema = SettingsSchema(buildSettings(profile, settings))
        // Besides validating, this object provides resolveVendSettings, which is passed on as the
        // slot field rebuilder.
        val validation = ChannelSettingsValidator(settingsSchema, profile, settingsValidator, activeBoardCountResolver)
        // An empty environment list falls back to the light and temperature fields derived from
        // the profile.
        val environmentSchema = SettingsSchema(environment.ifEmpty { buildProfileSettings(profile) })
        // An explicit parser always wins. Onboard and relay modes get an EnvironmentParser, and
        // only relay mode also passes supportsHumidity. Every other mode validates against the
        // environment schema with the flag set to false.
        val environmentValidator = environmentParser ?: when (profile.extraConfigSpec.temperature) {
            TempControlMode.ONBOARD_TEMP_CONFIG -> EnvironmentParser(EnvironmentParser.Mode.ONBOARD, profile.extraConfigSpec.maxCabinetAddress, profile.extraConfigSpec.light)
            TempControlMode.ACTIVE_RELAY_THERMOSTAT -> EnvironmentParser(EnvironmentParser.Mode.RELAY, profile.extraConfigSpec.maxCabinetAddress, profile.extraConfigSpec.light, profile.extraConfigSpec.supportsHumidity)
            else -> JsonSettingsValidator(environmentSchema, false)
        }
        // detectionParser receives the profile's own protocolFactory. The protocolFactory
        // parameter only decides handlerCodebook, falling back to ProfileCodebookFactory when it
        // is null.
        return BoardDefinition(
            id = profile.id, displayName = profile.displayName,
            connectionSpec = ConnectionSpec(profile.defaultBaudRate, profile.configurableBaudRates.toSet(), timeoutMs, fallbackMachineCapacity),
            capabilities = profile.capabilities, channelMappingPolicy = profile.channelMappingPolicy, settingsSchema = settingsSchema,
            settingsValidator = validation, activeBoardCountResolver = activeBoardCountResolver,
            slotFieldRebuilder = validation::resolveVendSettings, serialFactory = serialSettings, additionalPortSettings = additionalPortSettings,
            environmentSchema = environmentSchema,
            environmentValidator = environmentValidator, actionCodec = actionCodec,
            // Only the default editor is replaced by a temperature-specific one.
            editorType = if (editorProvider === SchemaEditorType) {
                // The identity check means only the SchemaEditorType object itself triggers this
                // mode-based replacement.
                when (profile.extraConfigSpec.temperature) {
                    TempControlMode.ONBOARD_TEMP_CONFIG -> EditorTypeProvider("onboard_environment")
                    TempControlMode.ACTIVE_RELAY_THERMOSTAT -> EditorTypeProvider("relay_environment")
                    else -> editorProvider
                }
            } else editorProvider,
            profile = profile, detectionParser = profile.protocolFactory, workflow = workflow, codebook = vendCodebook,
            handlerCodebook = protocolFactory?.invoke(profile.id, vendCodebook) ?: ProfileCodebookFactory(profile.id, vendCodebook),
        )
    }

    /** Creates a board profile validated for production hardware behavior. */
    fun createProfile(
        id: String, name: String, capacity: Int, capabilities: BoardCapabilities,
        protocolFactory: (SerialDevice) -> CommandProtocol, allowedBaudRates: List<Int> = emptyList(), extraConfig: BoardExtraConfigSpec = BoardExtraConfigSpec.defaultConfig(),
        mapping: ChannelMappingPolicy = ChannelMappingPolicy.singleBoard(), vendPolicy: BoardVendFlowPolicy = BoardVendFlowPolicy(false, 0, 0), traits: Set<DriverCapability> = emptySet(), commandOptions: BoardHardwareOptions = BoardHardwareOptions.createDefault(),
        receivePorts: Set<BoardRole> = setOf(BoardRole.MAIN),
        runtimeFactory: (CommandProtocol) -> SendPort = { CommandRuntime() },
    ): BoardProfile = BoardProfile(
        id = id, displayName = name, defaultCapacity = capacity, allowedBaudRates = allowedBaudRates,
        validation = BoardValidation.active("Production hardware behavior retained in isolated driver"), capabilities = capabilities, extraConfigSpec = extraConfig, vendFlowPolicy = vendPolicy,
        channelMappingPolicy = mapping, commandSurface = traits, commandOptions = commandOptions, protocolFactory = protocolFactory,
        openChannelBoards = receivePorts, commandFactory = runtimeFactory,
    )

    /**
     * Builds one runMode field per group. For example, groupCount 2 with three labels gives keys
     * group1RunMode and group2RunMode, options "0" to "2", and max 2. A groupCount of 1 or less
     * gives a single "runMode" field.
     */
    fun buildRunModeSettings(groupCount: Int, labels: List<String>): List<SettingField> {
        // Empty labels throw IllegalArgumentException; without this check max would be -1 with no
        // options.
        require(labels.isNotEmpty())
        val options = labels.indices.map(Int::toString)
        val labelMap = options.zip(labels).toMap()
        return (1..groupCount.coerceAtLeast(1)).map { boardIndex ->
            SettingField(
                key = if (groupCount <= 1) "runMode" else "group${boardIndex}RunMode",
                title = if (groupCount <= 1) "运行模式" else "板组${boardIndex} - 运行模式",
                type = ValueType.INTEGER,
                min = 0, max = labels.lastIndex.toLong(), options = options, optionLabels = labelMap,
            )
        }
    }

    /**
     * Although callers treat this as a choice list, the type is INTEGER: the stored value is the
     * label's index, and min and max span the indices.
     */
    private fun makeEnumSetting(key: String, title: String, labels: List<String>): SettingField {
        val options = labels.indices.map(Int::toString)
        return SettingField(key, title, ValueType.INTEGER, min = 0, max = labels.lastIndex.toLong(), options = options, optionLabels = options.zip(labels).toMap())
    }

    /**
     * Both values are trimmed and blanks count as absent. A tertiary port with no secondary is
     * rejected, and two equal non-null ports are rejected. When both are absent, the secondary
     * null check prevents a false duplicate error, so null is returned.
     */
    fun validatePorts(settings: JsonObject): String? {
        val secondaryPort = settings.getOptionalString("secondaryPort")
        val tertiaryPort = settings.getOptionalString("tertiaryPort")
        return when {
            tertiaryPort != null && secondaryPort == null -> "第三板串口需要先配置副板串口"
            secondaryPort != null && secondaryPort == tertiaryPort -> "附加主板串口不能重复"
            else -> null
        }
    }

}

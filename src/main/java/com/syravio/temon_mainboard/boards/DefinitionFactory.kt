/*
 * Turns a BoardProfile into a complete BoardDefinition, and supplies helper settings fields and
 * serial-port checks for board drivers. definitionFromProfile is the main entry point. It merges
 * the caller's settings fields with fields generated from the profile's command options and wraps
 * that schema in a HardwareSettingsCodec. It then picks an environment schema, an environment
 * codec and an editor provider from the profile's temperature spec, and finally derives the
 * capability specs from that chosen editor provider. validatedProfile builds the BoardProfile that
 * definitionFromProfile consumes. runModeSettings, continuousAdditionalBoardCount and
 * validateContinuousAdditionalPorts match the shapes of the settings, activeBoardCountResolver and
 * settingsValidator parameters.
 */
package com.syravio.temon_mainboard.boards

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardActionCodec
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardSerialConfig
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.api.BoardWorkflow
import com.syravio.temon_mainboard.api.ConnectionSpec
import com.syravio.temon_mainboard.api.EditorProvider
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.api.JsonCodec
import com.syravio.temon_mainboard.api.SchemaEditorProvider
import com.syravio.temon_mainboard.api.SchemaJsonCodec
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.api.SettingVisibilityCondition
import com.syravio.temon_mainboard.api.SettingsSchema
import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.boards.s102.M102EnvironmentCodec
import com.syravio.temon_mainboard.core.Adh815HardwareConfig
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.BoardCapabilitySpec
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardProfile
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec
import com.syravio.temon_mainboard.core.LightTypeMode
import com.syravio.temon_mainboard.core.M102HardwareConfig
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.TemperatureSettingSpec
import com.syravio.temon_mainboard.workflow.DefaultVendResultStrategy
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow
import com.syravio.temon_mainboard.core.BoardCommandRuntime

/**
 * Shared boolean field keyed "encrypted". buildSettingsFields never adds it on its own, so it
 * reaches a schema only when a caller puts it in the settings list.
 */
val encryptedSetting = SettingField(
    key = "encrypted",
    title = "加密协议",
    type = SettingType.BOOLEAN
)

/**
 * Always returns exactly three entries: BASIC_CONTROL, THERMOSTAT and LIGHT. editorProvider is the
 * runtime provider already chosen by definitionFromProfile, so CUSTOM_BOARD_ENVIRONMENT specs
 * report that provider's editorType rather than a fixed name.
 */
private fun buildCapabilitySpecs(
    profile: BoardProfile,
    editorProvider: EditorProvider
): Map<BoardCapability, BoardCapabilitySpec> {
    val capabilities = buildMap<BoardCapability, BoardCapabilitySpec> {
        // Basic control counts as supported either when the profile has a device door or when its
        // id is one of five listed ids. For example, "aucma" without a door is still supported,
        // but its feature set lacks OPEN_MACHINE_DOOR.
        val basicControl = profile.capabilities.deviceDoor ||
            profile.id == "easy_touch" ||
            profile.id == "easy_touch_v2" ||
            profile.id == "union_creator" ||
            profile.id == "aucma" ||
            profile.id == "aucma_legacy"
        put(
            BoardCapability.BASIC_CONTROL,
            BoardCapabilitySpec(
                capability = BoardCapability.BASIC_CONTROL,
                supported = basicControl,
                editorType = "board_actions",
                features = buildSet {
                    // Features go into a set, so an action added by more than one branch appears
                    // once. Example: "easy_touch_v2" with a door gets OPEN_MACHINE_DOOR, the two
                    // RESTORE actions and the eight v2 actions, giving 11 features.
                    if (profile.capabilities.deviceDoor) add("OPEN_MACHINE_DOOR")
                    if (profile.id == "easy_touch" || profile.id == "easy_touch_v2") {
                        add("RESTORE_PRICE")
                        add("RESTORE_INVENTORY")
                    }
                    if (profile.id == "easy_touch_v2") {
                        add("SYNC_TIME")
                        add("RESUME_SALE")
                        add("STOP_SALE")
                        add("RESTART_CONTROLLER")
                        add("CLEAR_FAULT")
                        add("NEVER_OUT_OF_STOCK")
                        add("RECEIVE_CASH_ALWAYS")
                        add("UPLOAD_CHANNEL_INFO")
                    }
                    if (profile.id == "aucma") {
                        add("SYNC_TIME")
                        add("RESUME_SALE")
                        add("STOP_SALE")
                        add("TEST_CHANNEL")
                        add("CLEAR_FAULT")
                    }
                    if (profile.id == "aucma_legacy") add("TEST_CHANNEL")
                }
            )
        )
        // The when over the enum is exhaustive, so a new TemperatureSettingSpec value needs a
        // branch here. ONBOARD_TEMP_CONFIG is split further by id: four listed ids get
        // "simple_target_mode" and every other id gets "onboard_groups".
        val thermostatEditor = when (profile.extraConfigSpec.temperature) {
            TemperatureSettingSpec.ONBOARD_TEMP_CONFIG -> {
                when (profile.id) {
                    "adh815", "adh815_wrapped", "sk918", "sk918_sk808" -> "simple_target_mode"
                    else -> "onboard_groups"
                }
            }
            TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT -> "relay_thermostat"
            TemperatureSettingSpec.EASY_TOUCH_SYSTEM_CONFIG -> "easy_touch_thermostat"
            TemperatureSettingSpec.CUSTOM_BOARD_ENVIRONMENT -> editorProvider.editorType
            TemperatureSettingSpec.UNSUPPORTED -> "unsupported"
        }
        // supported is false only for UNSUPPORTED. Features are computed separately from the
        // heating, humidity and runtime-policy flags, so an unsupported thermostat still lists any
        // flag that is set.
        put(BoardCapability.THERMOSTAT, BoardCapabilitySpec(
            BoardCapability.THERMOSTAT,
            supported = profile.extraConfigSpec.temperature != TemperatureSettingSpec.UNSUPPORTED,
            editorType = thermostatEditor,
            features = buildSet {
                if (profile.extraConfigSpec.supportsHeating) add("HEATING")
                if (profile.extraConfigSpec.supportsHumidity) add("HUMIDITY")
                if (profile.extraConfigSpec.supportsRuntimePolicy) add("RUNTIME_POLICY")
            }
        ))
        // Follows the same pattern as the thermostat, keyed on the light spec. The when is
        // exhaustive over LightSettingSpec and has no features set.
        put(BoardCapability.LIGHT, BoardCapabilitySpec(
            BoardCapability.LIGHT,
            supported = profile.extraConfigSpec.light != LightSettingSpec.UNSUPPORTED,
            editorType = when (profile.extraConfigSpec.light) {
                LightSettingSpec.RELAY_CABINET_LIGHT -> "relay_light"
                LightSettingSpec.BOARD_LIGHT_CONFIG -> "board_light"
                LightSettingSpec.EASY_TOUCH_SYSTEM_CONFIG -> "easy_touch_light"
                LightSettingSpec.CUSTOM_BOARD_ENVIRONMENT -> editorProvider.editorType
                LightSettingSpec.UNSUPPORTED -> "unsupported"
            }
        ))
    }
    return capabilities
}

/**
 * Builds the fallback environment schema, which definitionFromProfile uses only when the caller
 * passes no environment fields. Onboard and relay temperature each add a single STRING field that
 * carries the whole configuration. A profile with no light and any other temperature spec yields
 * an empty list.
 */
private fun buildEnvironmentFields(profile: BoardProfile): List<SettingField> {
    val fields = mutableListOf<SettingField>()
    if (profile.extraConfigSpec.light != LightSettingSpec.UNSUPPORTED) {
        fields += SettingField("lightEnabled", "主板灯光", SettingType.BOOLEAN)
    }
    when (profile.extraConfigSpec.temperature) {
        TemperatureSettingSpec.ONBOARD_TEMP_CONFIG ->
            fields += SettingField("onboardTempConfig", "分柜板载温控", SettingType.STRING)
        TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT ->
            fields += SettingField("thermostatControl", "分柜继电器温控", SettingType.STRING)
        else -> Unit
    }
    return fields
}

/**
 * Caller fields come first and generated fields follow, with boardCapacity first and then each
 * board group's fields in order. Because the final distinctBy keeps the first field per key, a
 * custom field overrides a generated field with the same key.
 */
private fun buildSettingsFields(
    profile: BoardProfile,
    custom: List<SettingField>
): List<SettingField> {
    val options = profile.commandOptions
    val result = custom.toMutableList()

    // Skipped when the caller already defines boardCapacity. With the current capacities the range
    // is 50..140, the options are "50" through "140" in ascending order, and each label is the
    // number followed by "路".
    if (options.boardCapacity && custom.none { it.key == "boardCapacity" }) {
        result += SettingField(
            key = "boardCapacity",
            title = "单板货道数",
            type = SettingType.INTEGER,
            min = SUPPORTED_BOARD_CAPACITIES.minOrNull()?.toLong(),
            max = SUPPORTED_BOARD_CAPACITIES.maxOrNull()?.toLong(),
            options = SUPPORTED_BOARD_CAPACITIES.sorted().map { it.toString() },
            optionLabels = SUPPORTED_BOARD_CAPACITIES
                .associate { capacity -> capacity.toString() to "${capacity}路" }
        )
    }

    // maxBoards of zero or less still yields one group. With one group, keys and titles carry no
    // prefix. With two groups, for example, channelType becomes "group1ChannelType" and
    // "group2ChannelType", and titles gain "板组1 - " or "板组2 - ".
    val boardCount = profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)
    repeat(boardCount) { index ->
        val prefix = if (boardCount == 1) "" else "group${index + 1}"
        val title = if (boardCount == 1) "" else "板组${index + 1} - "
        // The stored value is the label index, so the three labels give options "0".."2" with max
        // 2.
        if (options.channelType) {
            result += integerOptionsField(
                key = fieldKey(prefix, "channelType"),
                title = "${title}出货执行方式",
                labels = listOf("未设置", "电机货道", "锁控通道")
            )
        }
        // Both the title and the labels depend on lightTypeMode. DROP_DETECTION has two labels
        // (max 1), and the other two modes have three labels (max 2).
        if (options.lightType) {
            result += integerOptionsField(
                key = fieldKey(prefix, "lightType"),
                title = when (options.lightTypeMode) {
                    LightTypeMode.LIGHT_WORK_MODE -> "${title}光幕工作模式"
                    LightTypeMode.DROP_DETECTION -> "${title}掉货检测"
                    LightTypeMode.LIGHT_CURTAIN -> "${title}光幕类型"
                },
                labels = when (options.lightTypeMode) {
                    LightTypeMode.LIGHT_WORK_MODE -> listOf("不参考光幕", "自检到位停止", "掉货检测停止")
                    LightTypeMode.DROP_DETECTION -> listOf("关闭", "开启")
                    LightTypeMode.LIGHT_CURTAIN -> listOf("无光幕", "简易光幕", "盒装光幕")
                }
            )
        }
        // Adds a lock toggle plus an output-index field 0..6, labelled "DO0".."DO6" with default
        // "0". The index field is visible only while the matching dcLock key holds "true".
        if (options.dcLock) {
            result += SettingField(fieldKey(prefix, "dcLock"), "${title}取物锁", SettingType.BOOLEAN)
            result += SettingField(
                key = fieldKey(prefix, "pickupLockSwitchIndex"),
                title = "${title}取物锁输出口",
                type = SettingType.INTEGER,
                min = 0,
                max = 6,
                options = (0..6).map(Int::toString),
                optionLabels = (0..6).associate { it.toString() to "DO$it" },
                visibleWhen = SettingVisibilityCondition(fieldKey(prefix, "dcLock"), "true"),
                defaultValue = "0"
            )
        }
        // Skipped when a field with the same prefixed key already exists, for example one from
        // runModeSettings. That helper's "runMode" and "group1RunMode" keys equal fieldKey("",
        // "runMode") and fieldKey("group1", "runMode"), so its index-based options are kept
        // instead of the generic 0..255 field.
        if (options.runMode && result.none {
                it.key == fieldKey(prefix, "runMode")
            }) {
            result += SettingField(
                key = fieldKey(prefix, "runMode"),
                title = "${title}运行模式",
                type = SettingType.INTEGER,
                min = 0,
                max = 255
            )
        }
        if (options.reverseWiring) {
            result += SettingField(fieldKey(prefix, "reverseWiring"), "${title}电机反接线", SettingType.BOOLEAN)
        }
        // Adds five fields per group: motor type, action time, light curtain, vend strategy and
        // micro-switch delay. Motor type options come from M102HardwareConfig.MOTOR_TYPES with
        // default "03". The labels use a linkedMapOf, so they keep their listed order.
        if (options.m102Config) {
            val motorType = fieldKey(prefix, "motorType")
            val vendStrategy = fieldKey(prefix, "vendStrategy")
            result += SettingField(
                key = motorType,
                title = "${title}电机类型",
                type = SettingType.ENUM,
                options = M102HardwareConfig.MOTOR_TYPES,
                optionLabels = linkedMapOf(
                    "00" to "00 无反馈电磁铁",
                    "01" to "01 两线有反馈电磁铁",
                    "02" to "02 两线制电机",
                    "03" to "03 三线制电机",
                    "04" to "04 12秒电插锁",
                    "05" to "05 共正型两线电机",
                    "06" to "06 强三皮带",
                    "07" to "07 挂钩货道",
                    "08" to "08 时间控制型电磁锁",
                    "09" to "09 三线有反馈电磁锁",
                    "0A" to "0A 反线序两线电机",
                    "0B" to "0B 反线序三线电机",
                    "0C" to "0C 反线序无反馈电磁铁",
                    "0D" to "0D 共正型无反馈电磁锁"
                ),
                defaultValue = "03"
            )
            // The visibility condition matches either the primary value "07" or the alternate
            // value "08" of the motor type. The range 1..100 in the title's unit of 0.1 s spans
            // 0.1 to 10 seconds, with default 2 (0.2 s).
            result += SettingField(
                key = fieldKey(prefix, "actionTime"),
                title = "${title}动作时间（0.1秒）",
                type = SettingType.INTEGER,
                min = 1,
                max = 100,
                visibleWhen = SettingVisibilityCondition(
                    key = motorType,
                    value = "07",
                    alternateValues = setOf("08")
                ),
                defaultValue = "2"
            )
            // This enum stores string codes ("none", "curtain01", "curtain02"), unlike the
            // index-based lightType field above.
            result += SettingField(
                fieldKey(prefix, "lightCurtain"),
                "${title}光幕类型",
                SettingType.ENUM,
                options = listOf("none", "curtain01", "curtain02"),
                optionLabels = linkedMapOf("none" to "无光幕", "curtain01" to "光幕01", "curtain02" to "光幕02"),
                defaultValue = "none"
            )
            result += SettingField(
                vendStrategy,
                "${title}出货策略",
                SettingType.ENUM,
                options = listOf("normal", "microDelay", "timeoutA0"),
                optionLabels = linkedMapOf("normal" to "普通", "microDelay" to "微动延迟", "timeoutA0" to "超时A0"),
                defaultValue = "normal"
            )
            // Shown only when the same group's vendStrategy equals "microDelay". The range is
            // 0..255 with default "10".
            result += SettingField(
                fieldKey(prefix, "microSwitchDelay"),
                "${title}微动延迟",
                SettingType.INTEGER,
                min = 0,
                max = 255,
                visibleWhen = SettingVisibilityCondition(vendStrategy, "microDelay"),
                defaultValue = "10"
            )
        }
        // The run-mode key "adh815RunMode" differs from "runMode", so the runMode duplicate check
        // at the top does not affect it. zip stops at the shorter list, so only as many run modes
        // as there are labels (fourteen) get a label.
        if (options.adh815Config) {
            val modeKey = fieldKey(prefix, "adh815RunMode")
            result += SettingField(
                key = modeKey,
                title = "${title}运行模式",
                type = SettingType.ENUM,
                options = Adh815HardwareConfig.RUN_MODES.map(Int::toString),
                optionLabels = Adh815HardwareConfig.RUN_MODES.map(Int::toString).zip(
                    listOf(
                        "三线电机", "三线电机+掉货检测", "两线电机", "两线电机+掉货检测",
                        "履带电机带反馈", "履带电机带反馈+掉货检测", "履带电机无反馈+掉货检测",
                        "60电机40电磁锁+三线电机", "60电机40电磁锁+三线电机+掉货检测",
                        "60电机40电磁锁+两线电机", "60电机40电磁锁+两线电机+掉货检测",
                        "60电机40电磁锁+履带电机带反馈", "60电机40电磁锁+履带电机带反馈+掉货检测",
                        "60电机40电磁锁+履带电机无反馈+掉货检测"
                    )
                ).toMap()
            )
            result += SettingField(fieldKey(prefix, "adh815LineSequence"), "${title}线序", SettingType.BOOLEAN)
            result += SettingField(fieldKey(prefix, "adh815PositiveNegative"), "${title}正反转", SettingType.BOOLEAN)
            result += SettingField(fieldKey(prefix, "adh815MotorThreshold"), "${title}电机阈值", SettingType.INTEGER, min = 0, max = 255)
        }
        // TCN boards add one boolean drop-check field per group.
        if (options.tcnConfig) {
            result += SettingField(fieldKey(prefix, "shipCheck"), "${title}掉货检测", SettingType.BOOLEAN)
        }
    }
    // Removes duplicates by keeping the first field per key. This is the step that makes
    // caller-supplied fields take precedence over generated fields with the same key.
    return result.distinctBy { it.key }
}

/**
 * Produces one INTEGER field per group, whose value is the label index. Example: labels
 * ["A","B","C"] with groupCount 2 gives "group1RunMode" and "group2RunMode", each with options
 * "0","1","2" and max 2. An empty label list fails the require with IllegalArgumentException. A
 * groupCount of 0 still yields one field, keyed "group1RunMode", because the key test uses the raw
 * count.
 */
fun runModeSettings(groupCount: Int, labels: List<String>): List<SettingField> {
    require(labels.isNotEmpty())
    val options = labels.indices.map(Int::toString)
    val optionLabels = options.zip(labels).toMap()
    return (1..groupCount.coerceAtLeast(1)).map { group ->
        val key = if (groupCount == 1) "runMode" else "group${group}RunMode"
        val title = if (groupCount == 1) "运行模式" else "板组$group - 运行模式"
        SettingField(
            key = key,
            title = title,
            type = SettingType.INTEGER,
            min = 0,
            max = labels.lastIndex.toLong(),
            options = options,
            optionLabels = optionLabels
        )
    }
}

/**
 * Builds a select field whose stored values are the label indices as strings, with a range of 0 to
 * the last index. Example: labels ["x","y"] gives options "0","1", max 1 and labels
 * {"0":"x","1":"y"}.
 */
private fun integerOptionsField(
    key: String,
    title: String,
    labels: List<String>
) = SettingField(
    key = key,
    title = title,
    type = SettingType.INTEGER,
    min = 0,
    max = labels.lastIndex.toLong(),
    options = labels.indices.map(Int::toString),
    optionLabels = labels.indices.map { it.toString() }.zip(labels).toMap()
)

// Joins a board-group prefix and a setting name into a camel-case key.
private fun fieldKey(prefix: String, name: String): String {
    // Example: ("group2", "dcLock") becomes "group2DcLock", and an empty prefix returns the name
    // unchanged. This is why generated per-group keys line up with the keys that runModeSettings
    // builds by hand.
    return if (prefix.isEmpty()) {
        name
    } else {
        "$prefix${name.replaceFirstChar { it.uppercaseChar() }}"
    }
}

/**
 * The tertiary port is checked first, so a tertiary port alone gives 3 even when no secondary port
 * is set. validateContinuousAdditionalPorts reports that combination as an error. With neither
 * port set the result is 1.
 */
fun continuousAdditionalBoardCount(settings: JsonObject): Int =
    when {
        configuredPort(settings, "tertiaryPort") != null -> 3
        configuredPort(settings, "secondaryPort") != null -> 2
        else -> 1
    }

/**
 * Returns null when the ports are acceptable and an error message otherwise. A tertiary port
 * without a secondary is reported before duplicates. Ports are compared after trimming, so " COM2"
 * and "COM2" count as the same port.
 */
fun validateContinuousAdditionalPorts(settings: JsonObject): String? {
    val secondary = configuredPort(settings, "secondaryPort")
    val tertiary = configuredPort(settings, "tertiaryPort")
    return when {
        tertiary != null && secondary == null -> "第三板串口需要先配置副板串口"
        secondary != null && secondary == tertiary -> "附加主板串口不能重复"
        else -> null
    }
}

// Trimmed, non-empty string value of the key, or null when absent or not a string.
private fun configuredPort(settings: JsonObject, key: String): String? =
    runCatching {
        // JSON nulls, numbers, objects and blank strings all give null. runCatching turns any
        // exception thrown while reading the value into null, so it does not propagate to the
        // validator or the board-count resolver.
        settings.get(key)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    }.getOrNull()

const val TCN_CABINET_CAPACITIES_KEY = "cabinetCapacities"

/**
 * Sole source of the boardCapacity bounds and options. Because it is a set, buildSettingsFields
 * sorts it explicitly to order the options.
 */
internal val SUPPORTED_BOARD_CAPACITIES = setOf(50, 60, 70, 80, 90, 100, 140)

/**
 * Only profile and vendCodebook are required. Every other parameter has a default that derives its
 * value from the profile, such as the active board count from maxBoards, the environment from the
 * temperature and light specs, and the result strategy from the profile id.
 */
fun definitionFromProfile(
    profile: BoardProfile,
    settings: List<SettingField> = emptyList(),
    environment: List<SettingField> = emptyList(),
    environmentCodec: JsonCodec<JsonObject>? = null,
    actionCodec: JsonCodec<JsonObject> = BoardActionCodec(),
    serialSettings: (BoardSerialConfig, JsonObject) -> BoardSerialSettings = { serial, _ -> serial },
    additionalPortSettings: Map<PortRole, String> = emptyMap(),
    legacyIgnoredSettingKeys: Set<String> = emptySet(),
    settingsValidator: (JsonObject) -> String? = { null },
    activeBoardCountResolver: (JsonObject) -> Int = { profile.channelMappingPolicy.maxBoards },
    editorProvider: EditorProvider = SchemaEditorProvider,
    workflow: () -> BoardWorkflow = { DefaultBoardWorkflow() },
    vendCodebook: BoardVendCodebook,
    vendResultStrategyFactory: ((profileId: String, codebook: BoardVendCodebook) -> VendResultStrategy)? = null,
    responseTimeoutMillis: Long = 2_000L,
    interByteTimeoutMillis: Long = -1L,
    protocolBuilder: ((BoardSerialSettings, JsonObject) -> MainBoardProtocol)? = null
): BoardDefinition {
    // The same SettingsSchema instance is both exposed as settingsSchema and used by the codec, so
    // schema validation and encoding work from one field list.
    val settingsFields = buildSettingsFields(profile, settings)
    val settingsSchema = SettingsSchema(settingsFields)
    val hardwareCodec = HardwareSettingsCodec(
        schema = settingsSchema,
        profile = profile,
        settingsValidator = settingsValidator,
        activeBoardCountResolver = activeBoardCountResolver,
        legacyIgnoredSettingKeys = legacyIgnoredSettingKeys
    )
    // A non-empty caller list wins. An empty list, which is the default, falls back to the fields
    // derived from the profile.
    val runtimeEnvironmentFields = environment.ifEmpty { buildEnvironmentFields(profile) }
    val environmentSchema = SettingsSchema(runtimeEnvironmentFields)
    // Codecs are chosen in this order: an explicit codec, then the "s102" id whatever its
    // temperature spec, then onboard, then relay, and otherwise a generic SchemaJsonCodec over
    // environmentSchema. The environment schema is built even when a custom codec ends up ignoring
    // it.
    val runtimeEnvironmentCodec = environmentCodec ?: when {
        profile.id == "s102" -> M102EnvironmentCodec(profile.extraConfigSpec.maxCabinetAddress)
        profile.extraConfigSpec.temperature == TemperatureSettingSpec.ONBOARD_TEMP_CONFIG ->
            BoardEnvironmentCodec(
                mode = BoardEnvironmentCodec.Mode.ONBOARD,
                maxAddress = profile.extraConfigSpec.maxCabinetAddress,
                lightSpec = profile.extraConfigSpec.light
            )
        profile.extraConfigSpec.temperature == TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT ->
            BoardEnvironmentCodec(
                mode = BoardEnvironmentCodec.Mode.RELAY,
                maxAddress = profile.extraConfigSpec.maxCabinetAddress,
                lightSpec = profile.extraConfigSpec.light,
                supportsScheduleGroups = profile.extraConfigSpec.supportsScheduleGroups
            )
        else -> SchemaJsonCodec(environmentSchema)
    }
    // Uses an identity check, so only the SchemaEditorProvider default object is replaced, and
    // only for onboard or relay temperature. Any provider the caller passes explicitly is kept as
    // is, and that choice then flows into the capability specs below.
    val runtimeEditorProvider = if (editorProvider === SchemaEditorProvider) {
        when (profile.extraConfigSpec.temperature) {
            TemperatureSettingSpec.ONBOARD_TEMP_CONFIG -> ExtensionEditorProvider("onboard_environment")
            TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT -> ExtensionEditorProvider("relay_environment")
            else -> editorProvider
        }
    } else {
        editorProvider
    }
    // responseTimeoutMillis feeds passiveDetectionMs and interByteTimeoutMillis feeds
    // sendIntervalMs. The result strategy falls back to DefaultVendResultStrategy only when no
    // factory is given. vendSettingsResolver is bound to the same codec instance as settingsCodec.
    return BoardDefinition(
        driverId = profile.id,
        name = profile.displayName,
        connection = ConnectionSpec(
            defaultBaudRate = profile.defaultBaudRate,
            allowedBaudRates = profile.configurableBaudRates.toSet(),
            passiveDetectionMs = responseTimeoutMillis,
            sendIntervalMs = interByteTimeoutMillis
        ),
        capabilities = profile.capabilities,
        channelMapping = profile.channelMappingPolicy,
        settingsSchema = settingsSchema,
        settingsCodec = hardwareCodec,
        activeBoardCountResolver = activeBoardCountResolver,
        vendSettingsResolver = hardwareCodec::resolveVendSettings,
        serialSettingsFactory = serialSettings,
        additionalPortSettings = additionalPortSettings,
        environmentSchema = environmentSchema,
        environmentCodec = runtimeEnvironmentCodec,
        actionCodec = actionCodec,
        editorProvider = runtimeEditorProvider,
        capabilitySpecs = buildCapabilitySpecs(profile, runtimeEditorProvider),
        profile = profile,
        protocolFactory = profile.protocolFactory,
        workflowFactory = workflow,
        vendCodebook = vendCodebook,
        resultStrategy = vendResultStrategyFactory?.invoke(profile.id, vendCodebook)
            ?: DefaultVendResultStrategy(profile.id, vendCodebook),
        protocolFactoryWithSettings = protocolBuilder
    )
}

/**
 * Maps its parameters onto BoardProfile fields under different names, for example name to
 * displayName and allowedBaudRates to configurableBaudRates. The default port resolver returns
 * settings.port only for the MAIN role, and null for any other role or for null settings. The
 * default runtime factory ignores the protocol it receives and creates a new BoardCommandRuntime
 * on each call.
 */
fun validatedProfile(
    id: String,
    name: String,
    defaultBaudRate: Int,
    capabilities: BoardCapabilities,
    protocolFactory: (BoardSerialSettings?) -> MainBoardProtocol,
    allowedBaudRates: List<Int> = emptyList(),
    extraConfig: BoardExtraConfigSpec = BoardExtraConfigSpec.unsupported(),
    mapping: ChannelMappingPolicy = ChannelMappingPolicy.singleBoard(),
    vendPolicy: BoardVendFlowPolicy = BoardVendFlowPolicy(),
    traits: Set<BoardHardwareTrait> = emptySet(),
    commandOptions: BoardHardwareOptions = BoardHardwareOptions.none(),
    receivePorts: Set<PortRole> = setOf(PortRole.MAIN),
    portResolver: ((BoardSerialSettings?, PortRole) -> String?)? = null,
    runtimeFactory: (MainBoardProtocol) -> BoardCommandExecutor = { BoardCommandRuntime() },
    validation: BoardValidation = BoardValidation.hardwareValidated(
        "Production hardware behavior retained in isolated driver"
    )
) = BoardProfile(
    id = id,
    displayName = name,
    defaultBaudRate = defaultBaudRate,
    configurableBaudRates = allowedBaudRates,
    validation = validation,
    capabilities = capabilities,
    extraConfigSpec = extraConfig,
    channelMappingPolicy = mapping,
    vendFlowPolicy = vendPolicy,
    hardwareTraits = traits,
    commandOptions = commandOptions,
    protocolFactory = protocolFactory,
    receivePortRoles = receivePorts,
    portResolver = portResolver ?: { settings, role -> if (role == PortRole.MAIN) settings?.port else null },
    runtimeFactory = runtimeFactory
)

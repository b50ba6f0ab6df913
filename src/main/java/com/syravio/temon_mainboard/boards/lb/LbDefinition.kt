/*
 * Describes the LB-M140A2 vending board to the mainboard layer as one BoardDefinition. A base
 * definition is built from a validated profile, setting fields, a serial-settings builder and a
 * vend error codebook. The public value then replaces only the vend settings resolver. That
 * resolver maps the logical channel to an address group and validates run mode, light-curtain mode
 * and action time from the live settings JSON. Layout and action time also reach LbConfig through
 * serialSettings, and protocolFactory takes that config from LbSerialSettings or uses a default
 * LbConfig otherwise.
 */
package com.syravio.temon_mainboard.boards.lb

import com.google.gson.JsonObject
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardSerialConfig
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.runModeSettings
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

internal object LbDefinition {
    /**
     * These keys are shared by the setting fields declared in base and the readers below, so
     * renaming only one side makes every read fall back to its default.
     */
    private const val ACTION_TIME = "actionTime"
    private const val INFRARED_MODE = "infraredMode"
    private const val LAYOUT = "lbLayout"

    /**
     * A run mode is stored as the zero-based index into this list, so resolveVendSettings accepts
     * only 0 through 9.
     */
    private val RUN_MODE_LABELS = listOf(
        "60电机(2线制)+40电磁锁",
        "60电机(3线制)+40电磁锁",
        "全电机(三线制)",
        "全电机(二线制)",
        "全电磁锁(无反馈)",
        "全电磁锁(有反馈)",
        "40电机(2线制)+100电磁锁",
        "40电机(3线制)+100电磁锁",
        "时间控制型货道",
        "80电机(三线)+60电磁锁",
    )
    private val base: BoardDefinition = definitionFromProfile(
        validatedProfile(
            id = "lb",
            name = "LB-M140A2",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { serial -> LbProtocol((serial as? LbSerialSettings)?.config ?: LbConfig()) },
            allowedBaudRates = listOf(9600, 19200, 38400, 57600, 115200),
            mapping = ChannelMappingPolicy.multiAddress(LbChannelLayout.MODERN_160.channelsPerAddress, 2, "LB M140A2：支持160路地址1/2和200路地址11/12两种友商分支"),
            vendPolicy = BoardVendFlowPolicy(false, 0, 1),
            traits = setOf(BoardHardwareTrait.HANDSHAKE_DRIVEN, BoardHardwareTrait.POLL_DRIVEN, BoardHardwareTrait.RUN_MODE_AWARE, BoardHardwareTrait.DROP_DETECTION_AWARE, BoardHardwareTrait.EXTENSION_BOARD_CAPABLE),
            commandOptions = BoardHardwareOptions(false, false, false, true, false, false),
            validation = BoardValidation.protocolRecovered("基于智贩云设备 LB 设置页及运行时 poll_type=5 分支还原，待 M140A2 真板出货验证"),
            runtimeFactory = { protocol -> LbCommandRuntime(protocol as LbProtocol) },
        ),
        settings = runModeSettings(2, RUN_MODE_LABELS) + listOf(
            SettingField(
                key = LAYOUT,
                title = "LB货道布局",
                type = SettingType.ENUM,
                options = listOf("160", "200"),
                optionLabels = mapOf("160" to "160路（地址1/2）", "200" to "200路（地址11/12）"),
                defaultValue = "160",
            ),
            SettingField(
                key = INFRARED_MODE,
                title = "光幕工作模式",
                type = SettingType.ENUM,
                options = listOf("0", "1", "2"),
                optionLabels = mapOf("0" to "不参考光幕", "1" to "自检到位停止", "2" to "掉货检测停止"),
                defaultValue = "0",
            ),
            SettingField(
                key = ACTION_TIME,
                title = "LB全局动作时间（当前为全局；真实LB可按货道单独设置）",
                type = SettingType.INTEGER,
                min = 0L,
                max = 100L,
                defaultValue = "0",
            ),
        ),
        serialSettings = { serial, settings -> serialSettings(serial, settings) },
        vendCodebook = vendCodebook(
            1 to VendErrorCode.MOTOR_OVERCURRENT,
            2 to VendErrorCode.MOTOR_UNDERCURRENT,
            3 to VendErrorCode.MOTOR_TIMEOUT,
            4 to VendErrorCode.LIGHT_SELF_TEST_FAILED,
            5 to VendErrorCode.LOCK_NOT_OPEN,
            0x0100 to VendErrorCode.NO_ACK,
            0x0101 to VendErrorCode.RESULT_TIMEOUT,
            0x0102 to VendErrorCode.SEND_FAILED,
            0x0103 to VendErrorCode.DROP_NOT_DETECTED,
            runningCodes = emptySet(),
        ),
        vendResultStrategyFactory = ::LbVendResultStrategy,
    )

    /**
     * Returns default both when the key is absent, because get yields null, and when the element
     * cannot be read as an int, such as a JSON null or a non-numeric string, because runCatching
     * catches the Gson exception.
     */
    private fun intSetting(settings: JsonObject, key: String, default: Int): Int =
        runCatching { settings.get(key)?.asInt }.getOrNull() ?: default

    /**
     * Only a value whose string form is exactly "200" selects LEGACY_200; a missing key, "160" or
     * anything else gives MODERN_160.
     */
    private fun layout(settings: JsonObject): LbChannelLayout =
        runCatching { settings.get(LAYOUT)?.asString }.getOrNull()
            .let { raw -> if (raw == "200") LbChannelLayout.LEGACY_200 else LbChannelLayout.MODERN_160 }

    /**
     * Runs on every vend through the resolver in value and returns the first failure found,
     * checking the channel before the three settings.
     */
    internal fun resolveVendSettings(
        settings: JsonObject,
        channel: String,
    ): CodecResult<BoardVendSettings> {
        val boardLayout = layout(settings)
        // Surrounding whitespace is trimmed, so " 7 " is accepted, while a blank or non-numeric
        // channel fails.
        val logicalChannel = channel.trim().toIntOrNull()
            ?: return CodecResult.failure("invalid channel")
        // There are two addresses per board, so valid channels run from 1 to twice
        // channelsPerAddress for the chosen layout; 0 and negative numbers fail.
        if (logicalChannel !in 1..(boardLayout.channelsPerAddress * 2)) {
            return CodecResult.failure("invalid channel")
        }
        // 每个地址对应一组运行方式设置
        val group = ((logicalChannel - 1) / boardLayout.channelsPerAddress) + 1
        // For example, if channelsPerAddress were 80, channel 80 gives (79/80)+1 = 1, and channel
        // 81 gives (80/80)+1 = 2 and reads group2RunMode; a missing key means run mode 0.
        val runMode = intSetting(settings, "group${group}RunMode", 0)
        val infraredMode = intSetting(settings, INFRARED_MODE, 0)
        // Action time is only range-checked here and is not part of the returned settings; it
        // reaches the protocol through LbConfig in serialSettings.
        val actionTime = intSetting(settings, ACTION_TIME, 0)
        if (runMode !in RUN_MODE_LABELS.indices) return CodecResult.failure("invalid LB run mode")
        if (infraredMode !in 0..2) return CodecResult.failure("invalid LB infrared mode")
        if (actionTime !in 0..100) return CodecResult.failure("invalid LB action time")
        // boardCapacity is the channel count of one address, not the total for both addresses.
        return CodecResult.success(
            BoardVendSettings(
                lightType = infraredMode,
                runMode = runMode,
                boardCapacity = boardLayout.channelsPerAddress,
            ),
        )
    }

    /**
     * Copies the serial fields unchanged and adds the layout and action time read from the same
     * settings JSON, with 0 as the default action time.
     */
    private fun serialSettings(serial: BoardSerialConfig, settings: JsonObject): BoardSerialSettings =
        LbSerialSettings(
            driverId = serial.driverId,
            displayName = serial.displayName,
            port = serial.port,
            baudRate = serial.baudRate,
            encrypted = serial.encrypted,
            config = LbConfig(
                layout = layout(settings),
                actionTime = intSetting(settings, ACTION_TIME, 0),
            ),
        )

    /**
     * The result is base with only vendSettingsResolver replaced, so per-channel settings are
     * resolved from the live settings JSON on every vend.
     */
    val value: BoardDefinition = base.copy(vendSettingsResolver = { settings, channel -> resolveVendSettings(settings, channel) })
}

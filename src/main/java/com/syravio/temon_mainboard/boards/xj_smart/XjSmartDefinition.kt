/*
 * Defines the XJ-Smart board driver as a BoardDefinition built from a validated profile and then
 * extended with a per-channel vend settings resolver. Settings arrive as a JsonObject.
 * validateSettings checks them, and the serialSettings lambda turns them into an
 * XjSmartSerialSettings carrying an XjSmartConfig. The protocol factory reads that config back, or
 * uses a default XjSmartConfig when the settings are some other type. Channels are numbered
 * globally, 200 per board across up to four boards, and each group of 200 reads its own run-mode
 * key.
 */
package com.syravio.temon_mainboard.boards.xj_smart

import com.google.gson.JsonObject
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.workflow.XjSmartWorkflow

object XjSmartDefinition {
    const val DRIVER_ID = "xj_smart"

    /**
     * These keys name both the entries in the settings JsonObject and the SettingField keys shown
     * to the user, so renaming one changes the stored settings format.
     */
    const val DEVICE_ID = "deviceId"
    const val BOARD_ID = "boardId"
    const val BOARD_COUNT = "boardCount"
    const val INFRARED_MODE = "infraredMode"
    const val ACTION_TIME = "actionTime"

    /**
     * The index of each label is the stored run-mode value, so the six entries make 0..5 the valid
     * range in both the setting fields and the vend resolver.
     */
    private val RUN_MODE_LABELS = listOf(
        "50步进80电磁锁", "全电磁锁", "60两线电机140电磁锁",
        "200两线电机", "120两线电机80电磁锁", "时间控制型货道"
    )

    /**
     * Holds everything except the vend settings resolver, which value adds through copy.
     */
    private val base: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = DRIVER_ID,
            name = "XJ-Smart（加密）",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { settings -> XjSmartProtocol((settings as? XjSmartSerialSettings)?.config ?: XjSmartConfig()) },
            runtimeFactory = { protocol -> XjSmartCommandRuntime(protocol as XjSmartProtocol) },
            mapping = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 200,
                maxBoards = 4,
                notes = "同串口多地址，每板200路，全局货道1-800"
            ),
            vendPolicy = BoardVendFlowPolicy(),
            traits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.POLL_DRIVEN
            ),
            validation = BoardValidation.protocolRecovered(
                "基于绪瑾智能 EncryptionCommand 静态还原，待加密主板真机验证"
            )
        ),
        settings = settingsFields(),
        settingsValidator = ::validateSettings,
        activeBoardCountResolver = { settings -> settings.intSetting(BOARD_COUNT, 1) },
        serialSettings = { serial, settings ->
            XjSmartSerialSettings(
                driverId = serial.driverId,
                displayName = serial.displayName,
                port = serial.port,
                baudRate = 9600,
                encrypted = true,
                config = XjSmartConfig(
                    boardId = XjSmartDeviceId.boardIdFor(settings.get(DEVICE_ID)?.asString) ?: "",
                    boardCount = settings.intSetting(BOARD_COUNT, 1).coerceIn(1, 4),
                    actionTime = settings.intSetting(ACTION_TIME, 100)
                )
            )
        },
        workflow = { XjSmartWorkflow() },
        vendCodebook = vendCodebook(
            1 to VendErrorCode.MOTOR_OVERCURRENT,
            2 to VendErrorCode.MOTOR_UNDERCURRENT,
            3 to VendErrorCode.MOTOR_TIMEOUT,
            4 to VendErrorCode.LIGHT_SELF_TEST_FAILED,
            5 to VendErrorCode.LOCK_NOT_OPEN,
            256 to VendErrorCode.NO_ACK,
            257 to VendErrorCode.RESULT_TIMEOUT,
            258 to VendErrorCode.SEND_FAILED,
            259 to VendErrorCode.DROP_NOT_DETECTED,
            successCodes = setOf(0),
            runningCodes = emptySet()
        )
    )

    /**
     * For example, the code " 250 " trims to 250, which is accepted when boardCount is 2 because
     * the range is then 1..400. A blank or non-numeric code fails. A boardCount outside 1..4 is
     * coerced before the range is computed.
     */
    val value: BoardDefinition = base.copy(
        vendSettingsResolver = { settings, channelCode ->
            val channel = channelCode.trim().toIntOrNull()
            // Each configured board serves 200 channels.
            if (channel == null || channel !in 1..settings.intSetting(BOARD_COUNT, 1).coerceIn(1, 4) * 200) {
                CodecResult.failure("invalid channel")
            } else {
                // Maps a global channel to its board group: 250 gives 249/200+1 = 2, while 200
                // gives 199/200+1 = 1.
                val group = (channel - 1) / 200 + 1
                // A missing or non-integer value for the group falls back to run mode 0 through
                // intSetting.
                val runMode = settings.intSetting("group${group}RunMode", 0)
                val infraredMode = settings.intSetting(INFRARED_MODE, 0)
                // The resolver checks the ranges itself instead of depending on validateSettings,
                // so a stored run mode of 6 or an infrared mode of 3 fails here.
                if (runMode !in RUN_MODE_LABELS.indices || infraredMode !in 0..2) {
                    CodecResult.failure("invalid XJ-Smart settings")
                } else {
                    // The infrared mode is passed on as lightType.
                    CodecResult.success(
                        BoardVendSettings(
                            runMode = runMode, lightType = infraredMode
                        )
                    )
                }
            }
        }
    )

    private fun settingsFields(): List<SettingField> {
        val fields = mutableListOf(
            SettingField(DEVICE_ID, "设备号（PID）", SettingType.STRING, required = true, defaultValue = "0011223344"),
            SettingField(BOARD_ID, "Board ID（自动生成）", SettingType.STRING, defaultValue = "0011223344556677"),
            SettingField(BOARD_COUNT, "主板数量", SettingType.INTEGER, min = 1, max = 4, defaultValue = "1")
        )
        // Always adds four run-mode fields, one per possible board, whatever boardCount is set to.
        // Their keys must match the group${group}RunMode key read by the resolver.
        for (group in 1..4) {
            fields += SettingField(
                key = "group${group}RunMode",
                title = "板组$group - 运行模式",
                type = SettingType.INTEGER,
                min = 0,
                max = RUN_MODE_LABELS.lastIndex.toLong(),
                options = RUN_MODE_LABELS.indices.map(Int::toString),
                optionLabels = RUN_MODE_LABELS.mapIndexed { index, label -> index.toString() to label }.toMap(),
                defaultValue = "0"
            )
        }
        fields += SettingField(
            INFRARED_MODE,
            "红外模式",
            SettingType.INTEGER,
            min = 0,
            max = 2,
            options = listOf("0", "1", "2"),
            optionLabels = mapOf("0" to "关闭", "1" to "模式一", "2" to "模式二"),
            defaultValue = "0"
        )
        // The default of 100 matches the fallback used by serialSettings and validateSettings.
        fields += SettingField(
            ACTION_TIME,
            "全局动作时间（当前为全局；真实主板可按货道设置）",
            SettingType.INTEGER,
            min = 0,
            max = 100,
            defaultValue = "100"
        )
        return fields
    }

    /**
     * Returns the default when the key is absent or when asInt throws, for example on a value like
     * "abc", because runCatching turns the exception into null.
     */
    private fun JsonObject.intSetting(key: String, default: Int): Int =
        runCatching { get(key)?.asInt }.getOrNull() ?: default

    /**
     * Returns null when the settings are acceptable, otherwise the message for the first failing
     * check, in the order the checks are written.
     */
    private fun validateSettings(settings: JsonObject): String? {
        val deviceId = XjSmartDeviceId.normalize(settings.get(DEVICE_ID)?.asString)
            ?: return "设备号无效（仅支持1到32位数字或大写字母）"
        // A device ID can pass normalize yet still fail to yield a board ID, so both steps are
        // checked.
        if (XjSmartDeviceId.boardIdFor(deviceId) == null) return "设备号无法生成主板ID"
        // This rejects a count such as 5, which serialSettings would instead coerce to 4. A
        // non-integer count falls back to 1 and passes.
        if (settings.intSetting(BOARD_COUNT, 1) !in 1..4) return "主板数量必须在1到4之间"
        if (settings.intSetting(INFRARED_MODE, 0) !in 0..2) return "红外模式无效"
        if (settings.intSetting(ACTION_TIME, 100) !in 0..100) return "动作时间无效"
        return null
    }
}

/*
 * Builds the SK918 board definition from a validated profile and supplies defaults for its
 * per-group settings. The profile sets a 38400 default baud rate and onboard temperature support.
 * Its multi-address mapping allows up to three boards of 100 channels each, and a codebook turns
 * numeric vend status codes into vend errors. The settings list joins run-mode choices with
 * per-group drop detection toggles, and completeSettings fills the same group1..group3 keys.
 */
package com.syravio.temon_mainboard.boards.sk918

import com.google.gson.JsonObject
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.runModeSettings
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.sk918.protocol.Sk918Protocol
import com.syravio.temon_mainboard.boards.sk918.protocol.Sk918VendResultStrategy
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec

internal object Sk918Definition {
    const val DRIVER_ID = "sk918"

    /**
     * In the vend codebook, codes 5 to 7 map to the same errors as 1 to 3, only code 4 maps to
     * DROP_NOT_DETECTED, and runningCodes is passed as an empty set.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = DRIVER_ID,
            name = "SK918",
            defaultBaudRate = 38400,
            capabilities = BoardCapabilities(
                onboardTemp = true,
                onboardTempConfig = true
            ),
            protocolFactory = { Sk918Protocol() },
            allowedBaudRates = listOf(38400, 9600, 19200, 115200),
            extraConfig = BoardExtraConfigSpec.onboardTempConfig(
                BOARD_GROUP_COUNT,
                LightSettingSpec.BOARD_LIGHT_CONFIG
            ),
            vendPolicy = BoardVendFlowPolicy(false, 15),
            traits = setOf(BoardHardwareTrait.RUN_MODE_AWARE),
            commandOptions = BoardHardwareOptions(false, false, false, true, false, true),
            mapping = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = DEFAULT_BOARD_CAPACITY,
                maxBoards = BOARD_GROUP_COUNT
            )
        ),
        settings = runModeSettings(
            groupCount = BOARD_GROUP_COUNT,
            labels = listOf(
                "默认",
                "60两线弹射+40电磁锁",
                "100电磁锁",
                "100两线弹射",
                "60三线电机加电磁锁-1",
                "60三线电机加电磁锁-2",
                "60三线电机加电磁锁-3",
                "60三线电机加电磁锁-4",
                "100D"
            )
        ) + dropDetectionSettings(BOARD_GROUP_COUNT),
        editorProvider = ExtensionEditorProvider("adh_onboard_environment"),
        workflow = { Sk918Workflow() },
        // ── 声明式出货状态码码本 ──
        vendCodebook = vendCodebook(
            1 to VendErrorCode.MOTOR_OVERCURRENT,
            2 to VendErrorCode.MOTOR_DISCONNECTED,
            3 to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
            4 to VendErrorCode.DROP_NOT_DETECTED,
            5 to VendErrorCode.MOTOR_OVERCURRENT,
            6 to VendErrorCode.MOTOR_DISCONNECTED,
            7 to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
            runningCodes = emptySet()
        ),
        // ── SK918 出货结果策略 ──
        vendResultStrategyFactory = ::Sk918VendResultStrategy
    )

    /**
     * Returns a deep copy with defaults added, so the caller's object is left unchanged; a key
     * that already holds a non-null value keeps it whatever its type. For example, input
     * {"group2RunMode":3} yields boardCapacity 100, run modes 0, 3 and 0 for groups 1 to 3, and
     * all three drop detection flags false.
     */
    fun completeSettings(settings: JsonObject = JsonObject()): JsonObject {
        return settings.deepCopy().apply {
            putDefault(this, "boardCapacity", DEFAULT_BOARD_CAPACITY)
            for (index in 1..BOARD_GROUP_COUNT) {
                putDefault(this, "group${index}RunMode", 0)
                putDefault(this, "group${index}DropDetection", false)
            }
        }
    }

    private const val BOARD_GROUP_COUNT = 3
    private const val DEFAULT_BOARD_CAPACITY = 100

    /**
     * Adds the value only when the key is absent or holds JSON null; the Number and Boolean
     * overloads match the addProperty overload chosen by value type.
     */
    private fun putDefault(json: JsonObject, key: String, value: Number) {
        if (json.get(key) == null || json.get(key).isJsonNull) {
            json.addProperty(key, value)
        }
    }

    private fun putDefault(json: JsonObject, key: String, value: Boolean) {
        if (json.get(key) == null || json.get(key).isJsonNull) {
            json.addProperty(key, value)
        }
    }
}

private fun dropDetectionSettings(groupCount: Int): List<SettingField> {
    // coerceAtLeast(1) means a group count of zero or less still yields one field, for group 1.
    return (1..groupCount.coerceAtLeast(1)).map { index ->
        SettingField(
            key = "group${index}DropDetection",
            title = "板组$index - 掉货检测（光幕）",
            type = SettingType.BOOLEAN,
            defaultValue = "false"
        )
    }
}

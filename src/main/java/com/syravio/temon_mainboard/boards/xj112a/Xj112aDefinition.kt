/*
 * Builds the XJ112-A board definition. A validated profile supplies the baud rates, the
 * multi-address channel mapping, the hardware traits and the protocol and runtime factories. The
 * settings form, the serial-settings builder and the vend codebook are added on top of that
 * profile. Saved JSON settings pass through serialSettings into an Xj112aConfig, and the protocol
 * factory reads that config back when it builds Xj112aProtocol.
 */
package com.syravio.temon_mainboard.boards.xj112a

import com.google.gson.JsonObject
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardSerialConfig
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.xj112a.protocol.Xj112aCommandRuntime
import com.syravio.temon_mainboard.boards.xj112a.protocol.Xj112aConfig
import com.syravio.temon_mainboard.boards.xj112a.protocol.Xj112aProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

/** XJ112A 控制板 Definition。 */
object Xj112aDefinition {
    /**
     * These setting keys are shared by the form fields, the serial-settings builder and the
     * active-board resolver, so renaming one stops values saved under the old key from being
     * found.
     */
    const val BOARD_COUNT = "boardCount"
    const val INFRARED_MODE = "infraredMode"
    const val ACTION_TIME = "actionTime"
    /**
     * Builds the per-board key, so address 3 gives "group3ControlType"; the same key declares the
     * form field and reads its value back.
     */
    private fun controlTypeKey(address: Int): String = "group${address}ControlType"

    /**
     * The protocol factory uses a default Xj112aConfig whenever the settings are not
     * Xj112aSerialSettings. The mapping label describes 200 channels on each of up to 4 addresses
     * on one port, which gives global channels 1–800 (4 × 200). In the codebook only 0 counts as
     * success, and no code counts as still running.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            "xj112a",
            "XJ112-A",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { settings ->
                Xj112aProtocol(
                    (settings as? Xj112aSerialSettings)?.config
                        ?: Xj112aConfig(),
                )
            },
            allowedBaudRates = listOf(9600, 19200, 38400, 57600, 115200),
            mapping = ChannelMappingPolicy.multiAddress(
                200,
                4,
                "同串口多地址，每板200路，全局货道1-800",
            ),
            vendPolicy = BoardVendFlowPolicy(),
            traits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.POLL_DRIVEN,
            ),
            runtimeFactory = { protocol -> Xj112aCommandRuntime(protocol as Xj112aProtocol) },
            validation = BoardValidation.protocolRecovered(
                "基于 XJ112-A APK 3.18 静态还原，响应长度和 ID 派生规则待真板验证",
            ),
        ),
        settings = settingsFields(),
        serialSettings = ::serialSettings,
        activeBoardCountResolver = { settings -> settings.intSetting(BOARD_COUNT, 1) },
        workflow = { Xj112aWorkflow() },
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
            successCodes = setOf(0),
            runningCodes = emptySet(),
        ),
    )

    /**
     * Builds the form in a fixed order: board count, one control-type field per address 1–4,
     * infrared mode, then action time.
     */
    private fun settingsFields(): List<SettingField> = buildList {
        add(SettingField(BOARD_COUNT, "主板数量", SettingType.INTEGER, min = 1, max = 4, defaultValue = "1"))
        // All four control-type fields are declared even when boardCount is lower, and each offers
        // values 0–5 with a default of 0.
        repeat(4) { index ->
            val address = index + 1
            add(
                SettingField(
                    controlTypeKey(address),
                    "${address}号板控制类型",
                    SettingType.ENUM,
                    options = (0..5).map(Int::toString),
                    optionLabels = mapOf(
                        "0" to "类型一：60路步进+其余电磁锁",
                        "1" to "类型二：全电磁锁",
                        "2" to "类型三：60路两线电机+其余电磁锁",
                        "3" to "类型四：全两线电机",
                        "4" to "类型五：120路两线电机+其余电磁锁",
                        "5" to "类型六：时间控制型货道",
                    ),
                    defaultValue = "0",
                ),
            )
        }
        add(
            SettingField(
                INFRARED_MODE,
                "红外模式",
                SettingType.ENUM,
                options = listOf("0", "1", "2"),
                optionLabels = mapOf("0" to "关闭", "1" to "模式一", "2" to "模式二"),
                defaultValue = "0",
            ),
        )
        // The default of 100 is also the upper bound and must match the fallback used in
        // serialSettings.
        add(SettingField(ACTION_TIME, "动作时间", SettingType.INTEGER, min = 0, max = 100, defaultValue = "100"))
    }

    /**
     * Copies the port fields unchanged and builds the board config from the saved JSON. Each
     * fallback matches its form default (1, 0, 0, 100), values are not clamped to the form's min
     * or max, and controlTypes always holds four entries.
     */
    private fun serialSettings(serial: BoardSerialConfig, settings: JsonObject): BoardSerialSettings {
        return Xj112aSerialSettings(
            driverId = serial.driverId,
            displayName = serial.displayName,
            port = serial.port,
            baudRate = serial.baudRate,
            encrypted = serial.encrypted,
            config = Xj112aConfig(
                boardCount = settings.intSetting(BOARD_COUNT, 1),
                controlTypes = (1..4).map { settings.intSetting(controlTypeKey(it), 0) },
                infraredMode = settings.intSetting(INFRARED_MODE, 0),
                actionTime = settings.intSetting(ACTION_TIME, 100),
            ),
        )
    }

    /**
     * Returns the default when the key is missing or its value cannot be read as an int, because
     * runCatching swallows the exception. For example, {"boardCount":"x"} gives 1, while the
     * string "3" parses to 3.
     */
    private fun JsonObject.intSetting(key: String, default: Int): Int {
        return runCatching { get(key)?.asInt }.getOrNull() ?: default
    }

}

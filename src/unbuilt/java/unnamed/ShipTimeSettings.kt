/*
 * Defines a serial board for vending where ship time is the only user setting. Stored JSON
 * settings go through serialSettings, which is wired in as parseSerialSettings, and come out as
 * HuiESerialSettings. defaultSettingsFactory then casts those settings back to read shipTime when
 * it builds HuiEProtocol, and falls back to 8 if the cast fails.
 */
package unnamed

import com.google.gson.JsonObject

object ShipTimeSettings {

    /**
     * The same key names the SettingField and is the key the parser reads, so renaming it in one
     * place only would make parsing always fall back to the default.
     */
    private const val SHIP_TIME_KEY = "shipTime"
    /**
     * Matches the SettingField's "8" default and the literal 8 in defaultSettingsFactory.
     */
    private const val DEFAULT_SHIP_TIME = 8
    /**
     * The failure set is 0..255 without this code, which gives 255 failure codes.
     */
    private const val SUCCESS_CODE = 160

    /**
     * Only result code 160 counts as success. Every other code from 0 to 255 counts as failure.
     */
    val value: BoardDefinition = boardDefinition(
        driverTemplate(
            driverId = "huie",
            displayName = "天选之子",
            baudRate = 115200,
            capabilities = BoardCapabilities(
                supportsTemperatureReading = false
            ),
            defaultSettingsFactory = { serialSettings ->
                // 按串口设置中的出货时间创建协议，缺省为 8 秒
                val huieSettings = serialSettings as? HuiESerialSettings
                HuiEProtocol(huieSettings?.shipTime ?: 8)
            },
            checksum = ChecksumStrategy.of(255),
            vendFlowSettings = BoardVendFlowPolicy(
                command = 0,
                dataLength = 0
            ),
            hardwareOptions = BoardHardwareOptions(
                hasTemperatureSettings = true,
                hasUiButtons = true,
                hasTemperatureValueSlider = false,
                showConnectionTest = false,
                showDebugSwitch = false,
                showLightSettings = false,
                detectionMode = DetectionMode.DROP_DETECTION
            ),
            pollingCommandSpecFactory = { BusinessPollingCommandRuntime() }
        ),
        listOf(
            SettingField(
                key = SHIP_TIME_KEY,
                title = "出货运行时间（秒）",
                type = ValueType.INTEGER,
                min = 0,
                max = 20,
                defaultValue = "8"
            )
        ),
        parseSerialSettings = this::serialSettings,
        resultCodePolicy = resultCodePolicy(
            *failureCodes(*(0..255).filterNot { it == SUCCESS_CODE }.toIntArray()),
            successCodes = setOf(SUCCESS_CODE),
            ignoredCodes = emptySet()
        ),
        vendCommandFactory = ::VendCommand
    )

    /**
     * Accepts 0..20 inclusive, the same range as the SettingField. A missing key, a non-integer
     * (its exception is caught by runCatching) or 25 all give 8.
     */
    private fun serialSettings(serial: BoardSerialConfig, settings: JsonObject): BoardSerialSettings {
        // 解析 shipTime 字段，失败或超出范围时使用默认值
        val shipTime = runCatching { settings[SHIP_TIME_KEY]?.asInt }.getOrNull()
            ?.takeIf { it in 0..20 } ?: DEFAULT_SHIP_TIME

        // Port, baud rate and the other serial fields are passed through from BoardSerialConfig
        // unchanged. Only shipTime comes from the JSON.
        return HuiESerialSettings(
            serial.driverId,
            serial.displayName,
            serial.port,
            serial.baudRate,
            serial.isEncrypted,
            shipTime
        )
    }
}

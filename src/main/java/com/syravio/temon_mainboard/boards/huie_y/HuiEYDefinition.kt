/*
 * Builds the board definition for the huie_y board from a validated profile with two receive
 * ports. The MAIN port is the ordinary serial port, and the SECONDARY port is the Y axis port from
 * the settings JSON. serialSettings turns the stored JSON into HuiEYSerialSettings. The protocol
 * factory and the port resolver later read that object back with a safe cast. The settings
 * validator and serialSettings both accept the Y port only as a JSON string, trimmed.
 */
package com.syravio.temon_mainboard.boards.huie_y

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
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.boards.huie_y.protocol.HuiEYCommandRuntime
import com.syravio.temon_mainboard.boards.huie_y.protocol.HuiEYProtocol

object HuiEYDefinition {
    /**
     * JSON key for the Y axis port, used by the setting field, the SECONDARY port mapping, the
     * validator and serialSettings.
     */
    private const val Y_PORT = "yAxisPort"

    /**
     * Validation rejects a missing or whitespace-only Y port. With no retry setting, a failed
     * vend is not retried. The protocol falls back to pid 1 when the settings are not
     * HuiEYSerialSettings.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "huie_y",
            name = "TXZZ-Y",
            defaultBaudRate = 115200,
            capabilities = BoardCapabilities(),
            protocolFactory = { serial ->
                HuiEYProtocol((serial as? HuiEYSerialSettings)?.pid ?: 1)
            },
            mapping = ChannelMappingPolicy.singleBoard(255),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 60),
            traits = setOf(BoardHardwareTrait.MULTI_PORT_DRIVER),
            receivePorts = setOf(PortRole.MAIN, PortRole.SECONDARY),
            portResolver = { settings, role ->
                when (role) {
                    // MAIN resolves for any settings type, but may still be null when no port is
                    // set.
                    PortRole.MAIN -> settings?.port
                    // SECONDARY resolves only for HuiEYSerialSettings, so any other settings
                    // object yields null. A missing Y port stored through serialSettings resolves
                    // to an empty string, not null.
                    PortRole.SECONDARY -> (settings as? HuiEYSerialSettings)?.yAxisPort
                    else -> null
                }
            },
            runtimeFactory = { protocol -> HuiEYCommandRuntime(protocol as HuiEYProtocol) },
            validation = BoardValidation.protocolRecovered("天选之子 APK 静态还原，等待 TXZZ-Y 真机验证")
        ),
        settings = listOf(SettingField(Y_PORT, "Y轴串口", SettingType.STRING, required = true)),
        additionalPortSettings = mapOf(PortRole.SECONDARY to Y_PORT),
        serialSettings = ::serialSettings,
        settingsValidator = { settings ->
            if (settings[Y_PORT]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim().isNullOrEmpty()) "Y轴串口不能为空" else null
        },
        workflow = { HuiEYWorkflow() },
        vendCodebook = vendCodebook(
            161 to VendErrorCode.MOTOR_TIMEOUT,
            162 to VendErrorCode.LIFT_FAILURE,
            successCodes = setOf(160),
            runningCodes = emptySet()
        )
    )

    /**
     * The stored baud rate is ignored and 115200 is always used: a config with 9600 still becomes
     * 115200. pid is not passed, so it keeps the default of 1.
     */
    private fun serialSettings(serial: BoardSerialConfig, settings: JsonObject): BoardSerialSettings {
        // Only a JSON string value is taken as the Y axis port
        val yAxisPort = settings[Y_PORT]
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()
            .orEmpty()
        // A number, a JSON null or a value like "  " for the Y port all end up as an empty
        // yAxisPort, which the validator rejects first.
        return HuiEYSerialSettings(
            driverId = serial.driverId,
            displayName = serial.displayName,
            port = serial.port,
            baudRate = 115200,
            encrypted = serial.encrypted,
            yAxisPort = yAxisPort
        )
    }
}

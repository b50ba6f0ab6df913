/*
 * Declares the huie board definition as one value. validatedProfile builds the profile first: baud
 * rate, ChannelMappingPolicy.singleBoard(255), a HuiEProtocol created from the serial
 * configuration, and a business-polling runtime. definitionFromProfile then combines that profile
 * with a single ship-time setting, its conversion into serial settings, and a vend codebook, and
 * HuiEVendResultStrategy turns returned codes into results.
 */
package com.syravio.temon_mainboard.boards.huie

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.huie.protocol.HuiEProtocol
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.BusinessPollingCommandRuntime
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightTypeMode

object HuiEDefinition {
    /**
     * This is the fallback ship time in two cases: when the protocol factory gets something other
     * than HuiESerialSettings, and when the stored setting is missing, unreadable or outside
     * 0..20. It matches the setting's defaultValue of "8".
     */
    private const val DEFAULT_SHIP_TIME = 8
    private const val SHIP_TIME_KEY = "shipTime"

    /**
     * The codebook's failure list holds the other 255 values of 0..255, and its running set is
     * empty.
     */
    private const val SUCCESS_CODE = 0xA0

    /**
     * serialSettings reads shipTime inside runCatching, so a missing key gives null and a value
     * whose asInt throws is swallowed. The range check then drops values outside 0..20, so 25
     * becomes 8 while 0 is kept. Every other serial field is copied unchanged into the new
     * HuiESerialSettings.
     */
    val value: BoardDefinition = definitionFromProfile(validatedProfile(
        id = "huie",
        name = "TXZZ",
        defaultBaudRate = 115200,
        capabilities = BoardCapabilities(onboardTemp = false),
        mapping = ChannelMappingPolicy.singleBoard(255),
        protocolFactory = { serial ->
            val s = serial as? HuiESerialSettings
            HuiEProtocol(s?.shipTime ?: DEFAULT_SHIP_TIME)
        },
        vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 0),
        commandOptions = BoardHardwareOptions(
            true,
            true,
            false,
            false,
            false,
            false,
            lightTypeMode = LightTypeMode.DROP_DETECTION,
        ),
        runtimeFactory = { BusinessPollingCommandRuntime() },
    ),
        settings = listOf(
            SettingField(
                key = SHIP_TIME_KEY,
                title = "出货运行时间（秒）",
                type = SettingType.INTEGER,
                min = 0L,
                max = 20L,
                defaultValue = "8",
            ),
        ),
        serialSettings = { serial, settings ->
            val shipTime = runCatching { settings.get(SHIP_TIME_KEY)?.asInt }.getOrNull()
                ?.takeIf { it in 0..20 } ?: DEFAULT_SHIP_TIME
            HuiESerialSettings(
                driverId = serial.driverId,
                displayName = serial.displayName,
                port = serial.port,
                baudRate = serial.baudRate,
                encrypted = serial.encrypted,
                shipTime = shipTime,
            )
        },
        // Every byte value except the success code is treated as a vendor failure.
        vendCodebook = vendCodebook(
            *vendorFailureMappings(
                *(0..255).filter { it != SUCCESS_CODE }.toIntArray(),
            ),
            successCodes = setOf(SUCCESS_CODE),
            runningCodes = emptySet(),
        ),
        vendResultStrategyFactory = { profileId, codebook -> HuiEVendResultStrategy(profileId, codebook) },
    )
}

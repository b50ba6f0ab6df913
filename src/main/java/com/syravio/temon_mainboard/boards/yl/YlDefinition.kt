/*
 * Builds the YL board definition from a validated profile: 9600 baud, a YlProtocol and a polling
 * command runtime. Two string settings name the secondary and tertiary serial ports.
 * validateContinuousAdditionalPorts checks these settings, and continuousAdditionalBoardCount uses
 * them to resolve how many boards are active. The codebook sorts each vend result code in 0..255
 * into running, success or vendor-failure.
 */
package com.syravio.temon_mainboard.boards.yl

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.validateContinuousAdditionalPorts
import com.syravio.temon_mainboard.boards.continuousAdditionalBoardCount
import com.syravio.temon_mainboard.boards.yl.protocol.YlProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BusinessPollingCommandRuntime
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.PortRole

/**
 * Below 49 every code means running. From 49 upward, parity decides the class: 49 and 51 are
 * success, while 50 and 52 are vendor failures. The bank policy's maxBoards = 3, the three receive
 * port roles and the two extra port settings all describe the same three boards, so keep them in
 * step.
 */
object YlDefinition {
    /**
     * The keys in additionalPortSettings must equal the SettingField keys so each port reads its setting.
     * The three vend-code sets together cover 0..255 exactly once, so changing one range means
     * shifting the others.
     */
    val value: BoardDefinition = definitionFromProfile(
        validatedProfile(
            id = "yl",
            name = "YL",
            defaultBaudRate = 9_600,
            capabilities = BoardCapabilities(),
            protocolFactory = { YlProtocol() },
            mapping = ChannelMappingPolicy.multiPortBank(bankSize = 60, maxBoards = 3),
            traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            receivePorts = setOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY),
            runtimeFactory = { BusinessPollingCommandRuntime() },
        ),
        listOf(
            SettingField("secondaryPort", "\u526f\u677f\u4e32\u53e3", SettingType.STRING),
            SettingField("tertiaryPort", "\u7b2c\u4e09\u677f\u4e32\u53e3", SettingType.STRING),
        ),
        additionalPortSettings = mapOf(
            PortRole.SECONDARY to "secondaryPort",
            PortRole.TERTIARY to "tertiaryPort",
        ),
        settingsValidator = ::validateContinuousAdditionalPorts,
        activeBoardCountResolver = ::continuousAdditionalBoardCount,
        // Even codes 50..254 are vendor failures, odd codes 49..255 and 0..48 form the other code sets.
        vendCodebook = vendCodebook(
            *vendorFailureMappings(*(50..254).filter { it % 2 == 0 }.toIntArray()),
            successCodes = (49..255).filter { it % 2 == 1 }.toSet(),
            runningCodes = (0..48).toSet(),
        ),
    )
}

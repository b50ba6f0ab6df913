package com.syravio.temon_mainboard.boards.lerke_fuji

import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.lerke_fuji.protocol.LerkeFujiCommandRuntime
import com.syravio.temon_mainboard.boards.lerke_fuji.protocol.LerkeFujiProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

object LerkeFujiDefinition {
    /**
     * Result codes map by value: 0 is fixed, 1 is spring, and every code from 2 through 255 gets a
     * vendor failure mapping, so no byte value is left without a mapping.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            key = "lerke_fuji",
            displayName = "Fuji Lerke",
            defaultBaudRate = 115200,
            capabilities = BoardCapabilities(
                supportsVendStatus = false,
                supportsPollDrivenVendStatus = true,
                supportsCounterRefresh = true,
            ),
            protocolFactory = { LerkeFujiProtocol() },
            channelMappingPolicy = ChannelMappingPolicy.singleBoard(255),
            responseFlow = BoardVendFlowPolicy(maxPollAttempts = 8),
            hardwareTraits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            commandRuntimeFactory = { protocol -> LerkeFujiCommandRuntime(protocol as? LerkeFujiProtocol) },
        ),
        codebook = vendCodebook(
            *vendorFailureMappings(*(2..255).toList().toIntArray()),
            spring = setOf(1),
            fixed = setOf(0),
        ),
    )
}

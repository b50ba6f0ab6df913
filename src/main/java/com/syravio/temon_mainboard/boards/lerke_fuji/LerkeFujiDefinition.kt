/*
 * Builds the board definition for the Lerke Fuji board by validating a profile and pairing it with
 * a result-code codebook. The profile sets the 115200 default baud rate and a factory that creates
 * a new LerkeFujiProtocol. It also sets a runtime factory that hands the protocol it is given to
 * LerkeFujiCommandRuntime.
 */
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

/**
 * The runtime factory uses a safe cast, so a protocol of any other type reaches
 * LerkeFujiCommandRuntime as null instead of throwing. The vend policy allows 8 seconds for a vend
 * result, and POLL_DRIVEN is the only hardware trait in the set.
 */
object LerkeFujiDefinition {
    /**
     * Result codes map by value: 0 is running, 1 is success, and every code from 2 through 255 gets a
     * vendor failure mapping, so no byte value is left without a mapping.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "lerke_fuji",
            name = "Fuji Lerke",
            defaultBaudRate = 115200,
            capabilities = BoardCapabilities(),
            protocolFactory = { LerkeFujiProtocol() },
            mapping = ChannelMappingPolicy.singleBoard(255),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 8),
            traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            runtimeFactory = { protocol -> LerkeFujiCommandRuntime(protocol as? LerkeFujiProtocol) },
        ),
        vendCodebook = vendCodebook(
            *vendorFailureMappings(*(2..255).toList().toIntArray()),
            successCodes = setOf(1),
            runningCodes = setOf(0),
        ),
    )
}

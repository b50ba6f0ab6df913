/*
 * Registers the Dida board by building one BoardDefinition from a validated profile, a vend
 * codebook and a result-strategy factory. The profile ties together the DidaProtocol factory,
 * channel mapping, vend timeout, hardware options and runtime. The codebook treats code 1 as
 * success and every other byte value as a vendor failure. The DidaVendResultStrategy constructor
 * is passed as the factory, and its constructor takes a profile id and a codebook.
 */
package com.syravio.temon_mainboard.boards.dida

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.boards.dida.protocol.DidaProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.BusinessPollingCommandRuntime
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

object DidaDefinition {
    /**
     * Built once, on the object's first access. runningCodes is empty, so RUNNING comes from the
     * strategy's handling of ACK frames, not from any codebook code.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "dida",
            name = "Dida",
            defaultBaudRate = 115200,
            capabilities = BoardCapabilities(),
            protocolFactory = { DidaProtocol() },
            mapping = ChannelMappingPolicy.trackOrLock(100, 3),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 8),
            commandOptions = BoardHardwareOptions(false, false, false, false, false, true),
            runtimeFactory = { BusinessPollingCommandRuntime() },
        ),
        vendCodebook = vendCodebook(
            // Every protocol code except 1 (success) is reported as a vendor failure.
            *vendorFailureMappings(*(0..255).filterNot { it == 1 }.toIntArray()),
            successCodes = setOf(1),
            runningCodes = emptySet(),
        ),
        vendResultStrategyFactory = ::DidaVendResultStrategy,
    )
}

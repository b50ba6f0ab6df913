/*
 * Registers the s427 board as a validated profile named MQ_427. It runs at 19200 baud with the
 * vend capability set and S427Protocol as the protocol, and maps channels zero-based on a single
 * board up to 99. Its vend policy primes a status read before a vend that uses a light sensor and
 * allows 15 seconds for the result. In the vend codebook, codes 2, 21, 22 and 23 go to
 * vendorFailureMappings, 3 means success and 1 means running.
 */
package com.syravio.temon_mainboard.boards.s427

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.boards.s427.protocol.S427Protocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

object S427Definition {
    /**
     * Built once, on first access to the object; the ::S427VendResultStrategy reference matches
     * that class's (profileId, codebook) constructor.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "s427",
            name = "MQ_427",
            defaultBaudRate = 19200,
            capabilities = BoardCapabilities(
                vend = true,
            ),
            protocolFactory = { S427Protocol() },
            mapping = ChannelMappingPolicy.zeroBasedSingleBoard(99),
            vendPolicy = BoardVendFlowPolicy(
                primeStatusReadBeforeVendWithLight = true,
                vendResultTimeoutSeconds = 15,
            ),
            commandOptions = BoardHardwareOptions(false, true, false, false, false, false),
        ),
        vendCodebook = vendCodebook(
            *vendorFailureMappings(2, 21, 22, 23),
            successCodes = setOf(3),
            runningCodes = setOf(1),
        ),
        vendResultStrategyFactory = ::S427VendResultStrategy,
    )
}

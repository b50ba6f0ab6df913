package com.syravio.temon_mainboard.boards.fuji_std

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.fuji.FujiActionCodec
import com.syravio.temon_mainboard.boards.fuji.FujiWorkflow
import com.syravio.temon_mainboard.boards.fuji_std.protocol.FujiStdCommandRuntime
import com.syravio.temon_mainboard.boards.fuji_std.protocol.FujiStdProtocol
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

/**
 * The profile id "fuji_std" equals FujiProtocolVariant.STANDARD.driverId.
 */
object FujiStdDefinition {
    /**
     * runtimeFactory casts its argument and throws ClassCastException unless it gets a
     * FujiStdProtocol. In the codebook, (0..255) minus 0x01 leaves 255 failure codes, so every
     * single-byte result is classified. runningCodes is empty, so no code counts as running.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "fuji_std",
            name = "Fuji Standard",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { FujiStdProtocol() },
            mapping = ChannelMappingPolicy.singleBoard(150),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 30),
            traits = setOf(BoardHardwareTrait.HANDSHAKE_DRIVEN, BoardHardwareTrait.POLL_DRIVEN),
            runtimeFactory = { FujiStdCommandRuntime(it as FujiStdProtocol) },
        ),
        actionCodec = FujiActionCodec(),
        workflow = ::FujiWorkflow,
        vendResultStrategyFactory = ::FujiStdVendResultStrategy,
        editorProvider = ExtensionEditorProvider("fuji_diagnostic"),
        // Result code 0x01 is success; every other code maps to a vendor failure.
        vendCodebook = vendCodebook(
            *vendorFailureMappings(
                *(0..255).filter { it != 0x01 }.toIntArray(),
            ),
            successCodes = setOf(0x01),
            runningCodes = emptySet(),
        ),
        responseTimeoutMillis = 10_000L,
    )
}

package com.syravio.temon_mainboard.boards.fuji_vsi

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.boards.fuji.FujiActionCodec
import com.syravio.temon_mainboard.boards.fuji.FujiWorkflow
import com.syravio.temon_mainboard.boards.fuji_vsi.protocol.FujiVsiCommandRuntime
import com.syravio.temon_mainboard.boards.fuji_vsi.protocol.FujiVsiProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

object FujiVsiDefinition {
    /**
     * Every code 0..255 except 0x01 maps to a vendor failure, and 0x01 alone is the success code,
     * so both lists must change together or 0x01 lands in both. The runtime factory
     * casts to FujiVsiProtocol and throws if handed another protocol type. The vend result is awaited
     * for 30 seconds, and the response timeout is 10000 ms.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "fuji_vsi",
            name = "Fuji VSI",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { FujiVsiProtocol() },
            mapping = ChannelMappingPolicy.singleBoard(maxChannels = 150),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 30),
            traits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.POLL_DRIVEN
            ),
            runtimeFactory = { protocol -> FujiVsiCommandRuntime(protocol as FujiVsiProtocol) },
        ),
        actionCodec = FujiActionCodec(),
        workflow = { FujiWorkflow() },
        vendCodebook = vendCodebook(
            *vendorFailureMappings(
                *(0..255).filter { it != 0x01 }.toIntArray()
            ),
            successCodes = setOf(0x01),
            runningCodes = emptySet()
        ),
        vendResultStrategyFactory = { profileId, codebook -> FujiVsiVendResultStrategy(profileId, codebook) },
        editorProvider = ExtensionEditorProvider(editorType = "fuji_diagnostic"),
        responseTimeoutMillis = 10000L
    )
}

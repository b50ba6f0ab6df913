/*
 * Builds the single BoardDefinition for the EasyTouch board from a validated profile plus the
 * EasyTouch codecs, workflow, vend-result strategy and vend codebook. The protocol factory creates
 * an EasyTouchProtocol, and the runtime factory builds its command runtime from that protocol's
 * session state, so both work on the same session. Vendor result codes 1 to 255 are all given an
 * entry in the codebook, and no code is listed as a running code.
 */
package com.syravio.temon_mainboard.boards.easy_touch

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardActionCodec
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandRuntime
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

object EasyTouchDefinition {
    /**
     * The runtime factory's cast holds only because protocolFactory above always returns an
     * EasyTouchProtocol; a protocol of another type would throw ClassCastException here.
     */
    val value: BoardDefinition = definitionFromProfile(
        validatedProfile(
            id = "easy_touch",
            name = "EasyTouch",
            defaultBaudRate = 19200,
            capabilities = BoardCapabilities(onboardTemp = true),
            protocolFactory = { _ -> EasyTouchProtocol() },
            extraConfig = BoardExtraConfigSpec.easyTouchSystemConfig(),
            mapping = ChannelMappingPolicy.multiAddress(48, 6),
            vendPolicy = BoardVendFlowPolicy(),
            traits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.POLL_DRIVEN
            ),
            runtimeFactory = { protocol ->
                EasyTouchCommandRuntime((protocol as EasyTouchProtocol).sessionState)
            }
        ),
        actionCodec = BoardActionCodec(
            valueActions = mapOf(
                "RESTORE_PRICE" to 0L..65535L,
                "RESTORE_INVENTORY" to 0L..255L,
            )
        ),
        environmentCodec = EasyTouchEnvironmentCodec,
        editorProvider = ExtensionEditorProvider("easy_touch_environment"),
        workflow = { EasyTouchWorkflow() },
        vendResultStrategyFactory = ::EasyTouchVendResultStrategy,
        vendCodebook = vendCodebook(
            *buildList {
                // Codes 1, 2 and 4 through 8 go through the shared vendor mapping; 3 is left out
                // here because it gets its own mapping on the next line.
                addAll(vendorFailureMappings(1, 2, 4, 5, 6, 7, 8))
                // Code 3 maps to DROP_NOT_DETECTED; code 0 gets no entry in this list at all.
                add(3 to VendErrorCode.DROP_NOT_DETECTED)
                // Every remaining vendor code is treated as an unknown board error.
                (9..255).forEach { add(it to VendErrorCode.BOARD_UNKNOWN_ERROR) }
            }.toTypedArray(),
            runningCodes = emptySet()
        )
    )
}

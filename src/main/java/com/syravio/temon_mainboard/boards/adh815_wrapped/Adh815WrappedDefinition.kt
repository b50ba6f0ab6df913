/*
 * Builds the registered board definition for the wrapped-frame ADH815 variant by passing a
 * validated profile to definitionFromProfile, together with an editor provider, a workflow
 * factory, a motor codebook and a vend-result strategy factory. The workflow, codebook and result
 * strategy are the plain ADH815 ones. What sets this board apart is the protocol factory, which
 * yields Adh815WrappedProtocol, and the WRAPPED_FRAME trait.
 */
package com.syravio.temon_mainboard.boards.adh815_wrapped

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.adh815.Adh815VendResultStrategy
import com.syravio.temon_mainboard.boards.adh815.Adh815Workflow
import com.syravio.temon_mainboard.boards.adh815.adh815MotorCodebook
import com.syravio.temon_mainboard.boards.adh815_wrapped.protocol.Adh815WrappedProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec

/**
 * Because this is a Kotlin object, value is built once, on first access to the object, and every
 * caller then shares that same definition.
 */
object Adh815WrappedDefinition {
    /**
     * protocolFactory and workflow are lambdas, so each call yields a fresh instance.
     * adh815MotorCodebook() runs once here. Adh815VendResultStrategy is passed as a constructor
     * reference.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "adh815_wrapped",
            name = "ADH815(新)",
            defaultBaudRate = 38400,
            capabilities = BoardCapabilities(
                onboardTemp = true,
                onboardTempConfig = true,
                lightControl = true,
            ),
            protocolFactory = { Adh815WrappedProtocol() },
            allowedBaudRates = listOf(38400, 9600, 19200, 115200),
            extraConfig = BoardExtraConfigSpec.onboardTempConfig(maxCabinetAddress = 3, light = LightSettingSpec.BOARD_LIGHT_CONFIG),
            mapping = ChannelMappingPolicy.multiAddress(100, 3),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 15),
            traits = setOf(
                BoardHardwareTrait.WRAPPED_FRAME,
                BoardHardwareTrait.ADH815_CONFIG_AWARE,
            ),
            commandOptions = BoardHardwareOptions(
                false,
                false,
                false,
                false,
                false,
                true,
            ),
        ),
        editorProvider = ExtensionEditorProvider("adh_onboard_environment"),
        workflow = { Adh815Workflow() },
        vendCodebook = adh815MotorCodebook(),
        vendResultStrategyFactory = ::Adh815VendResultStrategy,
    )
}

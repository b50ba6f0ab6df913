/*
 * Defines a board driver as a copy of the standard Aucma definition and profile, overriding only
 * its settings schema, capability table, vend codebook, workflow and protocol wiring, so any field
 * not overridden follows AucmaDefinition.value. All three protocol factories, two on the
 * definition and one on the profile, route to protocol(), and the profile's runtime factory builds
 * a new AucmaLegacyCommandRuntime per call. The schema and the codebook are each held once in
 * private fields and shared by the parts that use them, so the settings codec matches the schema
 * and the vend codebook matches the result strategy.
 */
package com.syravio.temon_mainboard.boards.aucma_legacy

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.SchemaJsonCodec
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.api.SettingsSchema
import com.syravio.temon_mainboard.boards.aucma.AucmaDefinition
import com.syravio.temon_mainboard.boards.aucma_legacy.protocol.AucmaLegacyCommandRuntime
import com.syravio.temon_mainboard.boards.aucma_legacy.protocol.AucmaLegacyProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.BoardCapabilitySpec
import com.syravio.temon_mainboard.core.BoardProfile
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.UnknownVendCodePolicy
import com.syravio.temon_mainboard.workflow.DefaultVendResultStrategy
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

object AucmaLegacyDefinition {
    /**
     * One id serves as the definition's driverId, the profile id and the result strategy's first
     * argument, so changing it here changes all three together.
     */
    const val DRIVER_ID = "aucma_legacy"

    /**
     * Holds one required integer field, channelCapacity, limited to 1..100 with a default of
     * "100". The same instance is used as settingsSchema and inside settingsCodec, so validation
     * and JSON encoding see the same field list.
     */
    private val legacySettingsSchema: SettingsSchema = SettingsSchema(
        listOf(
            SettingField(
                key = "channelCapacity",
                title = "单柜货道数",
                type = SettingType.INTEGER,
                required = true,
                min = 1L,
                max = 100L,
                defaultValue = "100"
            )
        )
    )
    /**
     * Codes 1, 14 and 27 count as an invalid channel and 21 as out of stock, reported as
     * DROP_NOT_DETECTED since an empty channel drops nothing. Any failure code not listed here is
     * left to the vend timeout rather than reported at once. The same instance feeds both
     * vendCodebook and the result strategy below, so the two always classify codes alike.
     */
    private val legacyCodebook: BoardVendCodebook = BoardVendCodebook(
        successCodes = setOf(0),
        runningCodes = emptySet(),
        failureMappings = mapOf(
            22 to VendErrorCode.COMMAND_REJECTED,
            25 to VendErrorCode.BOARD_REPORTED_FAILURE,
            26 to VendErrorCode.BOARD_REPORTED_FAILURE
        ) + setOf(1, 14, 27).associateWith { VendErrorCode.CHANNEL_ROUTE_UNAVAILABLE } + (21 to VendErrorCode.DROP_NOT_DETECTED),
        unknownPolicy = UnknownVendCodePolicy.WAIT_FOR_TIMEOUT
    )

    // Derived from the standard Aucma profile; only the differing fields are overridden.
    private val profile: BoardProfile = AucmaDefinition.value.profile.copy(
        id = DRIVER_ID,
        displayName = "Aucma Legacy",
        validation = BoardValidation.protocolRecovered(
            "Legacy 7E command layout recovered from the previously working vending-service APK; target-board hardware validation remains pending."
        ),
        capabilities = AucmaDefinition.value.profile.capabilities,
        protocolFactory = { protocol() },
        runtimeFactory = { AucmaLegacyCommandRuntime() }
    )

    /**
     * capabilitySpecs replaces the base map whole: only basic control is supported, offering the
     * TEST_CHANNEL feature, while thermostat and light are marked unsupported. The profile keeps
     * the standard Aucma capabilities unchanged. Both protocolFactory and
     * protocolFactoryWithSettings ignore their arguments, so a channelCapacity setting does not
     * change how the protocol is built.
     */
    val value: BoardDefinition = AucmaDefinition.value.copy(
        driverId = DRIVER_ID,
        name = "Aucma Legacy",
        settingsSchema = legacySettingsSchema,
        settingsCodec = SchemaJsonCodec(legacySettingsSchema, true),
        capabilitySpecs = mapOf(
            BoardCapability.BASIC_CONTROL to BoardCapabilitySpec(
                capability = BoardCapability.BASIC_CONTROL,
                supported = true,
                editorType = "board_actions",
                features = setOf("TEST_CHANNEL")
            ),
            BoardCapability.THERMOSTAT to BoardCapabilitySpec(
                capability = BoardCapability.THERMOSTAT,
                supported = false,
                editorType = "unsupported"
            ),
            BoardCapability.LIGHT to BoardCapabilitySpec(
                capability = BoardCapability.LIGHT,
                supported = false,
                editorType = "unsupported"
            )
        ),
        profile = profile,
        protocolFactory = { _ -> protocol() },
        workflowFactory = { DefaultBoardWorkflow() },
        vendCodebook = legacyCodebook,
        resultStrategy = DefaultVendResultStrategy(
            DRIVER_ID,
            legacyCodebook
        ),
        protocolFactoryWithSettings = { _, _ -> protocol() }
    )

    /**
     * Builds a new AucmaLegacyProtocol on every call, so no protocol instance is shared between
     * factory invocations made through this object.
     */
    internal fun protocol(): MainBoardProtocol {
        return AucmaLegacyProtocol()
    }
}

/*
 * Bundles everything needed to drive one kind of main board: its connection, capabilities,
 * settings and environment codecs, editor, and the factories that build its protocol and workflow.
 * Construction checks the identifiers. Helper methods turn raw settings JSON into a board count, a
 * capability spec or a protocol instance.
 */
package com.syravio.temon_mainboard.api

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.BoardCapabilitySpec
import com.syravio.temon_mainboard.core.BoardProfile
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole

data class BoardDefinition(
    val driverId: String,
    val name: String,
    val connection: ConnectionSpec,
    val capabilities: BoardCapabilities,
    val channelMapping: ChannelMappingPolicy,
    val settingsSchema: SettingsSchema,
    val settingsCodec: JsonCodec<JsonObject>,
    val activeBoardCountResolver: (JsonObject) -> Int,
    val vendSettingsResolver: (JsonObject, String) -> CodecResult<BoardVendSettings>,
    val serialSettingsFactory: (BoardSerialConfig, JsonObject) -> BoardSerialSettings,
    val additionalPortSettings: Map<PortRole, String>,
    val environmentSchema: SettingsSchema,
    val environmentCodec: JsonCodec<JsonObject>,
    val actionCodec: JsonCodec<JsonObject>,
    val editorProvider: EditorProvider,
    val capabilitySpecs: Map<BoardCapability, BoardCapabilitySpec> = emptyMap(),
    val profile: BoardProfile,
    val protocolFactory: (BoardSerialSettings) -> MainBoardProtocol,
    val workflowFactory: () -> BoardWorkflow,
    val vendCodebook: BoardVendCodebook,
    val resultStrategy: VendResultStrategy,
    val protocolFactoryWithSettings: ((BoardSerialSettings, JsonObject) -> MainBoardProtocol)? = null,
) {
    /**
     * Construction throws IllegalArgumentException if either name is blank or driverId differs
     * from profile.id.
     */
    init {
        require(driverId.isNotBlank())
        require(name.isNotBlank())
        require(driverId == profile.id)
    }

    /**
     * If the resolver throws, the count falls back to 1. The result is then clamped to
     * 1..maxBoards. For example, 5 with maxBoards 4 gives 4, and maxBoards 0 still allows 1.
     */
    fun activeBoardCount(settings: JsonObject): Int =
        runCatching { activeBoardCountResolver(settings) }.getOrDefault(1)
            .coerceIn(1, channelMapping.maxBoards.coerceAtLeast(1))

    /**
     * Capabilities with no entry get a spec built with false and the reason "unsupported".
     */
    fun capabilitySpec(capability: BoardCapability): BoardCapabilitySpec =
        capabilitySpecs[capability] ?: BoardCapabilitySpec(capability, false, "unsupported")

    /**
     * When the settings-aware factory is set it is used; otherwise settings are ignored.
     */
    fun createProtocol(serial: BoardSerialSettings, settings: JsonObject): MainBoardProtocol =
        protocolFactoryWithSettings?.invoke(serial, settings) ?: protocolFactory(serial)
}

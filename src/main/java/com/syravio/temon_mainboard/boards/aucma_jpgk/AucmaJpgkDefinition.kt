/*
 * Defines the Aucma JPGK board driver by copying the Aucma definition and swapping in JPGK parts.
 * Both the profile and the definition create AucmaJpgkProtocol, and the workflow is
 * AucmaJpgkWorkflow. A one-field settings schema supplies the channel capacity to the protocol
 * when settings are given.
 */
package com.syravio.temon_mainboard.boards.aucma_jpgk

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ConnectionSpec
import com.syravio.temon_mainboard.api.SchemaJsonCodec
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.api.SettingsSchema
import com.syravio.temon_mainboard.boards.aucma.AucmaDefinition
import com.syravio.temon_mainboard.boards.aucma.protocol.AucmaCommandRuntime
import com.syravio.temon_mainboard.boards.aucma_jpgk.protocol.AucmaJpgkCommandRuntime
import com.syravio.temon_mainboard.boards.aucma_jpgk.protocol.AucmaJpgkProtocol
import com.syravio.temon_mainboard.core.BoardProfile
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.MainBoardProtocol

object AucmaJpgkDefinition {
    const val DRIVER_ID = "aucma_jpgk"

    /**
     * A single integer setting, limited to 1..100 and defaulting to "100", which matches the
     * fallback in protocol().
     */
    private val settingsSchema = SettingsSchema(
        listOf(
            SettingField(
                key = "channelCapacity",
                title = "单柜货道数",
                type = SettingType.INTEGER,
                required = true,
                min = 1L,
                max = 100L,
                defaultValue = "100",
            ),
        ),
    )

    /**
     * Built once from AucmaDefinition.value, so every field not overridden keeps the base value.
     * The runtime factory uses AucmaJpgkCommandRuntime for an AucmaJpgkProtocol and otherwise
     * falls back to AucmaCommandRuntime.
     */
    val value: BoardDefinition = AucmaDefinition.value.let { base ->
        val profile = base.profile.copy(
            id = DRIVER_ID,
            displayName = "Aucma JPGK",
            validation = BoardValidation.protocolRecovered(
                "JPGK vend and handshake behavior recovered from the working vendingservice Aucma driver; existing aucma behavior is unchanged."
            ),
            protocolFactory = { AucmaJpgkProtocol() },
            runtimeFactory = { protocol ->
                (protocol as? AucmaJpgkProtocol)?.let(::AucmaJpgkCommandRuntime) ?: AucmaCommandRuntime()
            },
        )
        // The settings-aware factory ignores its first argument and reads only the settings
        // object. The plain protocolFactory builds the protocol with its own defaults. Passive
        // detection is set to 12000 ms.
        base.copy(
            driverId = DRIVER_ID,
            name = "Aucma JPGK",
            connection = base.connection.copy(passiveDetectionMs = 12_000L),
            settingsSchema = settingsSchema,
            settingsCodec = SchemaJsonCodec(settingsSchema, true),
            profile = profile,
            protocolFactory = { AucmaJpgkProtocol() },
            workflowFactory = { AucmaJpgkWorkflow() },
            protocolFactoryWithSettings = { _, settings -> protocol(settings) },
        )
    }

    // Builds the protocol from the saved settings; channel capacity falls back to 100 when absent or null.
    private fun protocol(settings: JsonObject): MainBoardProtocol {
        // For example, {"channelCapacity": 60} gives 60, while {} or an explicit null gives 100. A
        // value that Gson cannot read as an int makes asInt throw.
        val channelCapacity = settings.get("channelCapacity")?.takeIf { !it.isJsonNull }?.asInt ?: 100
        return AucmaJpgkProtocol(capacity = channelCapacity)
    }
}

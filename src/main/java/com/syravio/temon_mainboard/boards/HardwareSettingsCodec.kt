/*
 * Checks a board-settings JSON object and turns the settings for one channel into
 * BoardVendSettings. decode removes legacy keys from a copy and runs the schema codec. It then
 * applies the injected validator, the board-capacity check and the active-board-count range check.
 * Last, it does a trial resolveVendSettings on the first test channel of each active bank, and
 * returns the first failure reason it meets. resolveVendSettings maps the channel to a board
 * through the profile and reads per-board keys, which are prefixed when the mapping policy allows
 * more than one board. It checks each hardware part only where the profile's command options turn
 * that part on.
 */
package com.syravio.temon_mainboard.boards

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec
import com.syravio.temon_mainboard.api.SchemaJsonCodec
import com.syravio.temon_mainboard.api.SettingsSchema
import com.syravio.temon_mainboard.core.Adh815HardwareConfig
import com.syravio.temon_mainboard.core.BoardProfile
import com.syravio.temon_mainboard.core.ChannelMappingResult
import com.syravio.temon_mainboard.core.M102HardwareConfig
import com.syravio.temon_mainboard.core.TcnHardwareConfig

/**
 * settingsValidator returns a failure reason, or null when the settings pass.
 * activeBoardCountResolver reports how many boards the settings use, and both decode and
 * resolveVendSettings rely on it.
 */
internal class HardwareSettingsCodec(
    private val schema: SettingsSchema,
    private val profile: BoardProfile,
    private val settingsValidator: (JsonObject) -> String?,
    private val activeBoardCountResolver: (JsonObject) -> Int,
    private val legacyIgnoredSettingKeys: Set<String>,
) : JsonCodec<JsonObject> {
    private val schemaCodec = SchemaJsonCodec(schema)

    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        // Works on a copy, so removing the legacy keys leaves the caller's object unchanged.
        val cleaned = json.deepCopy()
        legacyIgnoredSettingKeys.forEach(cleaned::remove)
        val decoded = schemaCodec.decode(cleaned)
        if (!decoded.isSuccess) return decoded
        // A successful decode that carries no value continues as an empty settings object.
        val settings = decoded.value ?: JsonObject()
        settingsValidator(settings)?.let { reason ->
            return CodecResult.failure<JsonObject>(reason)
        }
        // A missing boardCapacity key, or a profile without the option, gives null and skips this
        // check.
        if (profile.commandOptions.boardCapacity) {
            configuredCapacity(settings)?.let { capacity ->
                if (capacity !in SUPPORTED_BOARD_CAPACITIES) {
                    return CodecResult.failure<JsonObject>("invalid board capacity")
                }
            }
        }
        val activeBoardCount = activeBoardCountResolver(settings)
        // A maxBoards of zero or less still allows exactly one board; for example, maxBoards 0
        // gives the range 1..1.
        if (activeBoardCount !in 1..profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)) {
            return CodecResult.failure<JsonObject>("invalid active board count")
        }
        // Each active bank's first test channel is resolved as a dry run, so per-board settings
        // that would fail at vend time are rejected here. A bank with no test channels fails the
        // whole decode.
        for (bank in 1..activeBoardCount) {
            val testChannel = profile.channelMappingPolicy
                .testChannelsForBank(bank, configuredCapacity(settings))
                .firstOrNull()
                ?: return CodecResult.failure<JsonObject>("invalid channel mapping")
            val vendResult = resolveVendSettings(settings, testChannel.toString())
            if (!vendResult.isSuccess) {
                return CodecResult.failure<JsonObject>(vendResult.error ?: "invalid settings")
            }
        }
        return CodecResult.success(settings)
    }

    override fun encode(value: JsonObject): JsonObject = value.deepCopy()

    fun resolveVendSettings(json: JsonObject, channel: String): CodecResult<BoardVendSettings> {
        val capacity = configuredCapacity(json)
        val channelResult = profile.resolveChannel(channel, capacity)
            ?: return CodecResult.failure<BoardVendSettings>("invalid channel")
        // A channel on a board numbered above the active count is refused, even though the profile
        // can map it.
        if (channelResult.boardIndex > activeBoardCountResolver(json)) {
            return CodecResult.failure<BoardVendSettings>("channel belongs to an inactive board")
        }
        
        val options = profile.commandOptions

        // Key prefixing depends on the profile's maximum, not on the active count. With maxBoards
        // 2 and one active board, the keys are still read as "group1MotorType" and so on.
        val bankCount = profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)
        // Each getter falls back to the given default only when the key is absent from the JSON.
        val m102MotorType = getString(json, vendSettingKey(bankCount, channelResult, "motorType"), "03")
        val m102LightCurtain = getString(json, vendSettingKey(bankCount, channelResult, "lightCurtain"), "none")
        val m102VendStrategy = getString(json, vendSettingKey(bankCount, channelResult, "vendStrategy"), "normal")
        val m102MicroSwitchDelay = getInt(json, vendSettingKey(bankCount, channelResult, "microSwitchDelay"), 10)
        val m102ActionTime = getInt(json, vendSettingKey(bankCount, channelResult, "actionTime"), 2)

        val m102Config = M102HardwareConfig(m102MotorType, m102LightCurtain, m102VendStrategy, m102MicroSwitchDelay, m102ActionTime)
        // The M102 config is always built, but it is checked only when the option is on; otherwise
        // a default M102HardwareConfig is returned in its place.
        if (options.m102Config && !m102Config.isValid()) {
            return CodecResult.failure<BoardVendSettings>("invalid M102 settings")
        }

        val pickupLockIndex = getInt(json, vendSettingKey(bankCount, channelResult, "pickupLockSwitchIndex"), 0)
        if (options.dcLock && pickupLockIndex !in 0..6) {
            return CodecResult.failure<BoardVendSettings>("invalid pickup lock output")
        }

        // The run mode is stored as a string. A non-numeric value fails even when adh815Config is
        // off, and the default "0" parses to 0.
        val adh815RunMode = getString(json, vendSettingKey(bankCount, channelResult, "adh815RunMode"), "0").toIntOrNull()
        if (adh815RunMode == null) {
            return CodecResult.failure<BoardVendSettings>("invalid ADH815 run mode")
        }
        val adh815LineSequence = if (getBoolean(json, vendSettingKey(bankCount, channelResult, "adh815LineSequence"))) 1 else 0
        val adh815PositiveNegative = if (getBoolean(json, vendSettingKey(bankCount, channelResult, "adh815PositiveNegative"))) 1 else 0
        val adh815MotorThreshold = getInt(json, vendSettingKey(bankCount, channelResult, "adh815MotorThreshold"), 0)

        val adh815Config = Adh815HardwareConfig(adh815RunMode, adh815LineSequence, adh815PositiveNegative, adh815MotorThreshold)
        if (options.adh815Config && !adh815Config.isValid()) {
            return CodecResult.failure<BoardVendSettings>("invalid ADH815 settings")
        }

        val tcnConfig = if (options.tcnConfig) {
            // cabinetCapacities is one global key with no board prefix; when it is absent, the
            // schema field's default value is parsed instead.
            val capacityString = json["cabinetCapacities"]?.asString
                ?: schema.fields.firstOrNull { it.key == "cabinetCapacities" }?.defaultValue
            val parsedCabinetCapacities = TcnHardwareConfig.parseCabinetCapacities(capacityString)
                ?: return CodecResult.failure("invalid TCN cabinet capacities")
            val shipCheck = getBoolean(json, vendSettingKey(bankCount, channelResult, "shipCheck"))
            TcnHardwareConfig(shipCheck = shipCheck, cabinetCapacities = parsedCabinetCapacities)
        } else {
            TcnHardwareConfig()
        }
        if (!tcnConfig.isValid) {
            return CodecResult.failure<BoardVendSettings>("invalid TCN settings")
        }
        // When capacities are present, the raw channel string must be an integer from 1 to the
        // last capacity entry. If that entry is 60, "61" fails.
        if (tcnConfig.cabinetCapacities.isNotEmpty()) {
            val requestedCabinetChannel = channel.trim().toIntOrNull()
                ?: return CodecResult.failure<BoardVendSettings>("invalid channel")
            if (requestedCabinetChannel !in 1..tcnConfig.cabinetCapacities.last()) {
                return CodecResult.failure<BoardVendSettings>("channel exceeds configured cabinet capacity")
            }
        }
        // Options that are turned off force the value to 0, whatever the JSON holds.
        val channelType = if (options.channelType) {
            getInt(json, vendSettingKey(bankCount, channelResult, "channelType"), 0)
        } else {
            0
        }
        val lightType = if (options.lightType) {
            getInt(json, vendSettingKey(bankCount, channelResult, "lightType"), 0)
        } else {
            0
        }
        val runMode = if (options.runMode) {
            getInt(json, vendSettingKey(bankCount, channelResult, "runMode"), 0)
        } else {
            0
        }
        // The board capacity is taken from the configured capacity first, then the last cabinet
        // capacity, then the policy's capacity, and otherwise 0.
        return CodecResult.success(
            BoardVendSettings(
                chType = channelType,
                lightType = lightType,
                runMode = runMode,
                reverseWiring = options.reverseWiring && getBoolean(json, vendSettingKey(bankCount, channelResult, "reverseWiring")),
                pickupLockEnabled = options.dcLock && getBoolean(json, vendSettingKey(bankCount, channelResult, "dcLock")),
                pickupLockSwitchIndex = if (options.dcLock) pickupLockIndex else 0,
                boardCapacity = capacity
                    ?: tcnConfig.cabinetCapacities.takeIf { it.isNotEmpty() }?.last()
                    ?: profile.channelMappingPolicy.boardCapacity()?.toInt()
                    ?: 0,
                m102Config = if (options.m102Config) {
                    m102Config
                } else {
                    M102HardwareConfig()
                },
                adh815Config = if (options.adh815Config) {
                    adh815Config
                } else {
                    Adh815HardwareConfig()
                },
                tcnConfig = tcnConfig,
            )
        )
    }

    /**
     * Returns null when the option is off or the key is absent. A value that Gson cannot read as
     * an int throws instead of returning null.
     */
    private fun configuredCapacity(settings: JsonObject): Int? {
        return if (profile.commandOptions.boardCapacity) {
            settings["boardCapacity"]?.asInt
        } else {
            null
        }
    }

    // With more than one board, per-board keys are prefixed with "group<boardIndex>".
    private fun vendSettingKey(bankCount: Int, channelResult: ChannelMappingResult, key: String): String {
        // For example, with bankCount 2 and boardIndex 1, "motorType" becomes "group1MotorType".
        return if (bankCount == 1) {
            key
        } else {
            "group${channelResult.boardIndex}${key.replaceFirstChar { it.uppercaseChar() }}"
        }
    }

    private fun getString(settings: JsonObject, key: String, default: String): String {
        return settings.get(key)?.asString ?: default
    }

    private fun getInt(settings: JsonObject, key: String, default: Int): Int {
        return settings.get(key)?.asInt ?: default
    }

    private fun getBoolean(settings: JsonObject, key: String): Boolean {
        // A missing key gives false.
        return settings.get(key)?.asBoolean == true
    }
}

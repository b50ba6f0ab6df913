/*
 * Validates board settings JSON in stages and returns either the normalized object or the first
 * failure message. parse runs the schema check, then the settingsValidator callback, then the
 * optional board capacity check, then the active board count, and finally parseChannelSettings for
 * the first channel of each active board. parseChannelSettings reads per-channel keys through
 * channelKey and the read helpers, falls back to defaults for missing keys, and zeroes fields
 * whose profile option is off. Both paths call activeBoardCountResolver and readBoardCapacity on
 * the same JSON.
 */
package unnamed

import com.google.gson.JsonObject

class ChannelSettingsValidator(
    private val schema: SettingsSchema,
    private val profile: BoardProfile,
    private val settingsValidator: (JsonObject) -> String?,
    private val activeBoardCountResolver: (JsonObject) -> Int
) : JsonResponseParser<JsonObject> {

    /**
     * Built once from schema and reused by every parse call.
     */
    private val schemaCodec = JsonSettingsValidator(schema)

    override fun parse(json: JsonObject): ValidationResult<JsonObject> {
        val schemaResult = schemaCodec.validate(json)
        if (!schemaResult.isValid) {
            return schemaResult
        }
        // A valid schema result with no value becomes an empty object, so later reads fall back to
        // their defaults.
        val normalizedJson = schemaResult.value ?: JsonObject()

        // Any non-null string from the callback is returned as the failure message; null lets
        // validation continue.
        settingsValidator(normalizedJson)?.let { errorMessage ->
            return ValidationResult.fail(errorMessage)
        }

        // A missing boardCapacity key passes, since readBoardCapacity gives null and only non-null
        // values are checked.
        if (profile.commandOptions.boardCapacity) {
            val capacity = readBoardCapacity(normalizedJson)
            if (capacity != null && capacity !in BoardSettings2.supportedBoardCapacities) {
                return ValidationResult.fail("invalid board capacity")
            }
        }

        val activeBoards = activeBoardCountResolver(normalizedJson)
        // The upper bound is maxBoards but never below 1, so a maxBoards of 0 still allows exactly
        // one board, and maxBoards 3 accepts 1, 2 or 3.
        if (activeBoards !in 1..profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)) {
            return ValidationResult.fail("invalid active board count")
        }

        // Each active board is checked through its first mapped channel.
        for (boardIndex in 1..activeBoards) {
            // Depends only on the JSON, so every pass reads the same value.
            val capacity = readBoardCapacity(normalizedJson)
            // An empty channel list means the board has nothing to check, which fails the whole
            // parse.
            val firstChannel = profile.channelMappingPolicy.listBankChannels(boardIndex, capacity).firstOrNull()
                ?: return ValidationResult.fail("invalid channel mapping")
            // The channel goes in as text and is mapped back through profile.mapChannel inside
            // parseChannelSettings.
            val channelResult = parseChannelSettings(normalizedJson, firstChannel.toString())
            if (!channelResult.isValid) {
                return ValidationResult.fail(channelResult.errorMessage ?: "invalid settings")
            }
        }

        return ValidationResult.ok(normalizedJson)
    }

    fun readBoolean(json: JsonObject, key: String): Boolean =
        json.get(key)?.asBoolean == true

    /**
     * Gives null when the profile has no board capacity option or when the key is absent.
     */
    fun readBoardCapacity(json: JsonObject): Int? =
        if (profile.commandOptions.boardCapacity) {
            json.get("boardCapacity")?.asInt
        } else {
            null
        }

    // With more than one board, keys carry the channel's group prefix, e.g. "group2MotorType".
    fun channelKey(boardCount: Int, mapping: ChannelMapping, suffix: String): String {
        if (boardCount == 1) return suffix
        val normalizedSuffix = if (suffix.isEmpty()) {
            suffix
        } else {
            val titleLeadingChar = suffix.first().uppercaseChar()
            val suffixAfterLeadingChar = suffix.substring(1)
            titleLeadingChar + suffixAfterLeadingChar
        }
        return "group${mapping.boardIndex}$normalizedSuffix"
    }

    fun readString(json: JsonObject, key: String, default: String): String =
        json.get(key)?.asString ?: default

    fun readInt(json: JsonObject, key: String, default: Int): Int =
        json.get(key)?.asInt ?: default

    fun parseChannelSettings(
        json: JsonObject,
        channelText: String
    ): ValidationResult<ResponseBody2> {
        // A channel text the profile cannot map fails before any field is read.
        val channel = profile.mapChannel(channelText, readBoardCapacity(json))
            ?: return ValidationResult.fail("invalid channel")
        // A channel that maps but sits past the resolved active board count is rejected.
        if (channel.boardIndex > activeBoardCountResolver(json)) {
            return ValidationResult.fail("channel belongs to an inactive board")
        }
        val fields = profile.commandOptions
        // Uses the profile maximum rather than the active count, so key prefixes follow the same
        // rule as in channelKey.
        val boardCount = profile.channelMappingPolicy.maxBoards.coerceAtLeast(1)

        val hardwareConfig = HardwareConfig(
            motorType = readString(json, channelKey(boardCount, channel, "motorType"), "03"),
            lightCurtain = readString(json, channelKey(boardCount, channel, "lightCurtain"), "none"),
            vendStrategy = readString(json, channelKey(boardCount, channel, "vendStrategy"), "normal"),
            microSwitchDelay = readInt(json, channelKey(boardCount, channel, "microSwitchDelay"), 10),
            actionTime = readInt(json, channelKey(boardCount, channel, "actionTime"), 2)
        )
        // hardwareConfig is always built, but it is only validated and kept when m102Config is on.
        if (fields.m102Config && !hardwareConfig.isNormalized) {
            return ValidationResult.fail("invalid M102 settings")
        }

        val pickupLockSwitchIndex = readInt(
            json,
            channelKey(boardCount, channel, "pickupLockSwitchIndex"),
            0
        )
        // Outputs 0 through 6 are accepted; the index is only enforced and kept when dcLock is on.
        if (fields.dcLock &&
            pickupLockSwitchIndex !in 0 until 7
        ) {
            return ValidationResult.fail("invalid pickup lock output")
        }

        // adh815RunMode is read as a string and must parse as a decimal Int, so "2" gives 2 while
        // a non-numeric value fails here even when adh815Config is off; the two flags become 1 or
        // 0.
        val machineSettings = MachineSettings(
            adh815RunMode = readString(json, channelKey(boardCount, channel, "adh815RunMode"), "0").toIntOrNull()
                ?: return ValidationResult.fail("invalid ADH815 run mode"),
            adh815LineSequence = if (readBoolean(json, channelKey(boardCount, channel, "adh815LineSequence"))) 1 else 0,
            adh815PositiveNegative = if (readBoolean(json, channelKey(boardCount, channel, "adh815PositiveNegative"))) 1 else 0,
            adh815MotorThreshold = readInt(json, channelKey(boardCount, channel, "adh815MotorThreshold"), 0)
        )
        if (fields.adh815Config && !machineSettings.isValid) {
            return ValidationResult.fail("invalid ADH815 settings")
        }

        // Each optional field is 0, false or a default object when its option is off; capacity
        // comes from the JSON, then the profile's channelCapacity, then 0.
        return ValidationResult.ok(
            ResponseBody2(
                channelType = if (fields.channelType) readInt(json, channelKey(boardCount, channel, "channelType"), 0) else 0,
                lightType = if (fields.lightType) readInt(json, channelKey(boardCount, channel, "lightType"), 0) else 0,
                runMode = if (fields.runMode) readInt(json, channelKey(boardCount, channel, "runMode"), 0) else 0,
                reverseWiring = fields.reverseWiring &&
                    readBoolean(json, channelKey(boardCount, channel, "reverseWiring")),
                dcLock = fields.dcLock &&
                    readBoolean(json, channelKey(boardCount, channel, "dcLock")),
                pickupLockSwitchIndex = if (fields.dcLock) pickupLockSwitchIndex else 0,
                capacity = readBoardCapacity(json) ?: profile.channelMappingPolicy.channelCapacity() ?: 0,
                hardwareConfig = if (fields.m102Config) hardwareConfig else HardwareConfig(),
                machineSettings = if (fields.adh815Config) machineSettings else MachineSettings(),
                shipCheckConfig = if (fields.tcnConfig) {
                    ShipCheckConfig(readBoolean(json, channelKey(boardCount, channel, "shipCheck")))
                } else {
                    ShipCheckConfig()
                }
            )
        )
    }
}

package unnamed

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Stateless codec for main-board MQTT envelopes: decodes/validates commands into typed requests and builds BCPT/BTMP payloads.
 *
 * [parseEcpt] and [parsePtmp] return null on validation failure (logged).
 */
internal class MainBoardMqttCodec(
    definitions: List<BoardDefinition> = MainboardDriverRegistry.definitions,
) {

    /**
     * Only this exception's message reaches the log; any other throwable is logged by its class
     * name alone.
     */
    private class InvalidMessageException(
        reason: String,
    ) : IllegalArgumentException(reason)

    private companion object {
        const val TAG = "MainBoardMqtt"

        // Inbound commands received from the platform.
        const val CMD_ECPT = "ECPT"
        const val CMD_PTMP = "PTMP"

        // Responses published back to the platform.
        const val CMD_BCPT = "BCPT"
        const val CMD_BTMP = "BTMP"

        /**
         * Rejects fractions, exponents, a leading plus and leading zeros: "1.0", "1e3", "+5" and
         * "007" fail, while "-12" and "0" pass.
         */
        val INTEGER_PATTERN = Regex("""-?(0|[1-9][0-9]*)""")
    }

    /**
     * If two definitions share an id, the later one in the list wins.
     */
    private val definitionsById = definitions.associateBy { it.id }

    /**
     * Decode and validate an ECPT (board config push) from the platform.
     * Checks driver, connection (mode against port/baudRate), and the settings through the driver. Returns a typed request on success.
     *
     * @param raw JSON text received on the ECPT topic.
     * @return The validated payload, or `null` when validation fails.
     */
    fun parseEcpt(raw: String): EcptRequest? = try {
        val root = parseRootObject(raw = raw, expectedCommand = CMD_ECPT)
        // Any key outside this list rejects the whole message; nothing is silently dropped.
        root.checkAllowedFields("cmd", "cID", "msgId", "ts", "sn", "boardConfig")

        val boardConfig = root.getRequiredObject("boardConfig")
        boardConfig.checkAllowedFields("driverId", "connection", "settings")
        val driverId = boardConfig.getRequiredString("driverId")
        val definition = definitionsById[driverId] ?: fail("unknown driver")

        val connectionObject = boardConfig.getRequiredObject("connection")
        connectionObject.checkAllowedFields("mode", "port", "baudRate")
        val modeName = connectionObject.getRequiredString("mode")
        // Matching is exact and case-sensitive on the enum name, so "auto" is rejected.
        val mode = RunMode.values().firstOrNull { it.name == modeName } ?: fail("invalid mode")
        val port = connectionObject.getOptionalString("port")
        // In AUTO mode even a blank or empty port counts as present and is rejected; MANUAL mode
        // needs a non-blank port.
        if (mode == RunMode.AUTO && port != null) {
            fail("AUTO connection must not contain port")
        }
        if (mode == RunMode.MANUAL && port.isNullOrBlank()) {
            fail("MANUAL connection requires port")
        }
        // An absent baudRate stays null and is still passed to the driver's serial profile; zero
        // and negatives are rejected first.
        val baudRate = connectionObject.getOptionalInt("baudRate")
        if (baudRate != null && baudRate <= 0) {
            fail("invalid baudRate")
        }
        if (definition.serialProfile.resolveBaudRate(baudRate) == null) {
            fail("unsupported baudRate")
        }

        val settingsObject = boardConfig.getRequiredObject("settings")
        // Drivers own settings semantics; the codec only enforces transport and structure.
        val settingsResult = definition.configParser.parse(settingsObject)
        if (!settingsResult.isValid) {
            fail(settingsResult.errorMessage ?: "invalid settings")
        }

        // The request keeps the baudRate as received, possibly null, not the value resolveBaudRate
        // returned.
        EcptRequest(
            msgId = root.getOptionalLong("msgId"),
            boardConfig = ConfigData(
                driverId = driverId,
                connection = BoardConnection(mode = mode, port = port, baudRate = baudRate),
                settings = settingsResult.value ?: JsonObject(),
            ),
        )
    } catch (error: Throwable) {
        Logger2.warn(TAG, "Ignore ECPT: ${error.describeError()}")
        null
    }

    /**
     * Decode and validate a PTMP (command action) from the platform.
     * For MAIN_BOARD, verifies the driver matches the active one and that the payload passes the driver's ACTION/SETTINGS parser.
     * EXTERNAL_TEMP_BOARD payloads are copied without driver validation.
     *
     * @param raw JSON text received on the PTMP topic.
     * @param activeDriverId Currently active driver id on the board (used for driver matching).
     * @return The validated request, or `null` when validation fails.
     */
    fun parsePtmp(raw: String, activeDriverId: String?): PtmpRequest? = try {
        val root = parseRootObject(raw = raw, expectedCommand = CMD_PTMP)
        root.checkAllowedFields("cmd", "cID", "msgId", "ts", "sn", "config")
        val config = root.getRequiredObject("config")
        config.checkAllowedFields("source", "driverId", "kind", "payload")

        val sourceName = config.getRequiredString("source")
        val source = BoardType.values().firstOrNull { it.name == sourceName } ?: fail("invalid source")
        val driverId = config.getOptionalString("driverId")
        if (source == BoardType.MAIN_BOARD) {
            if (driverId.isNullOrBlank()) {
                fail("MAIN_BOARD source requires driverId")
            }
            // A null activeDriverId always fails here, because driverId is already known to be
            // non-blank.
            if (driverId != activeDriverId) {
                fail("driver mismatch")
            }
            if (definitionsById[driverId] == null) {
                fail("unknown driver")
            }
        } else if (driverId != null) {
            fail("EXTERNAL_TEMP_BOARD must not contain driverId")
        }

        val kindName = config.getRequiredString("kind")
        val kind = ActionKind.values().firstOrNull { it.name == kindName } ?: fail("invalid kind")
        val payload = config.getRequiredObject("payload")
        val normalizedPayload = if (source == BoardType.MAIN_BOARD) {
            // getValue cannot miss here, because unknown ids were rejected above.
            val definition = definitionsById.getValue(driverId ?: fail("missing driverId"))
            val payloadResult = when (kind) {
                ActionKind.SETTINGS -> definition.settingsParser.parse(payload)
                ActionKind.ACTION -> definition.actionParser.parse(payload)
            }
            if (!payloadResult.isValid) {
                fail(payloadResult.errorMessage ?: "invalid driver payload")
            }
            // Unlike ECPT settings, a valid result with a null value is still rejected.
            payloadResult.value ?: fail("empty driver payload")
        } else {
            // External-temp boards: the payload is passed through as a copy.
            payload.deepCopy()
        }

        PtmpRequest(
            target = source,
            activeDriverId = driverId,
            kind = kind,
            action = normalizedPayload,
        )
    } catch (error: Throwable) {
        Logger2.warn(TAG, "Ignore PTMP: ${error.describeError()}")
        null
    }

    /** Build a BCPT response for an ECPT result; echoes msgId when given and boardConfig when the result carries one. */
    fun buildBcptResult(result: ConnectionResult, msgId: Long?): JsonObject = JsonObject().apply {
        addProperty("cmd", CMD_BCPT)
        addProperty("success", result.isSuccess)
        addProperty("errorCode", result.errorCode)
        addProperty("message", result.message)
        // A null msgId leaves the key out instead of writing JSON null.
        msgId?.let { addProperty("msgId", it) }
        result.boardConfig?.let { config ->
            add(
                "boardConfig",
                JsonObject().apply {
                    addProperty("driverId", config.driverId)
                    add(
                        "connection",
                        JsonObject().apply {
                            addProperty("mode", config.connection.mode.name)
                            config.connection.port?.let { addProperty("port", it) }
                            config.connection.baudRate?.let { addProperty("baudRate", it) }
                        },
                    )
                    // Copies settings so the response does not share a mutable tree with the
                    // caller's config.
                    add("settings", config.settings.deepCopy())
                },
            )
        }
    }

    /** Build a BTMP status command reporting a SETTINGS apply (ApplyResult in applyState) for the given source. */
    fun buildBtmpCommand(
        config: JsonObject,
        applyState: ApplyResult,
        driverId: String?,
        source: BoardType,
    ): JsonObject = JsonObject().apply {
        addProperty("cmd", CMD_BTMP)
        addProperty("applyState", applyState.name)
        add(
            "config",
            JsonObject().apply {
                addProperty("source", source.name)
                driverId?.let { addProperty("driverId", it) }
                addProperty("kind", ActionKind.SETTINGS.name)
                add("payload", config.deepCopy())
            },
        )
    }

    private fun JsonObject.checkAllowedFields(vararg allowed: String) {
        val allowedSet = allowed.toSet()
        // Reports only the first unknown key found.
        keySet().firstOrNull { it !in allowedSet }?.let { fail("unknown field: $it") }
    }

    private fun JsonObject.getRequiredObject(key: String): JsonObject {
        val element = get(key) ?: fail("missing $key")
        if (!element.isJsonObject) {
            fail("$key must be object")
        }
        return element.asJsonObject
    }

    /**
     * A blank string counts as missing.
     */
    private fun JsonObject.getRequiredString(key: String): String = getOptionalString(key)
        ?.takeIf { it.isNotBlank() }
        ?: fail("missing $key")

    private fun JsonObject.getOptionalString(key: String): String? {
        val element = get(key) ?: return null
        // An explicit JSON null, a number or a boolean fails here rather than being treated as
        // absent or converted.
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            fail("$key must be string")
        }
        return element.asString
    }

    private fun JsonObject.getOptionalLong(key: String): Long? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            fail("$key must be integer")
        }
        // Checks the textual form, so 12.0 fails even though its value is whole.
        val raw = element.asJsonPrimitive.asString
        if (!INTEGER_PATTERN.matches(raw)) {
            fail("$key must be integer")
        }
        // Null only when the digits exceed the Long range, for example 9223372036854775808.
        return raw.toLongOrNull() ?: fail("$key is out of range")
    }

    private fun JsonObject.getOptionalInt(key: String): Int? {
        val value = getOptionalLong(key) ?: return null
        // For example, 3000000000 passes as a Long but is rejected here.
        if (value !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            fail("$key is out of range")
        }
        return value.toInt()
    }

    private fun parseRootObject(raw: String, expectedCommand: String): JsonObject {
        val element = JsonParser().parse(raw)
        if (!element.isJsonObject) {
            fail("root must be object")
        }
        val root = element.asJsonObject
        // cmd is checked before the allowed-field check, so a wrong command is reported as a
        // mismatch.
        if (root.getRequiredString("cmd") != expectedCommand) {
            fail("command mismatch")
        }
        return root
    }

    private fun Throwable.describeError(): String {
        val rawMessage = when (this) {
            is InvalidMessageException -> message ?: "invalid message"
            else -> this::class.java.simpleName.ifBlank { "decode failure" }
        }
        // Caps the log text at 120 characters, because messages such as "unknown field: <key>"
        // echo input.
        return rawMessage.take(120)
    }

    /**
     * Returns Nothing, so callers can use it on the right side of an elvis operator.
     */
    private fun fail(reason: String): Nothing {
        throw InvalidMessageException(reason)
    }
}

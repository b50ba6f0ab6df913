/*
 * Turns raw MQTT JSON text into typed board requests and builds outgoing JSON replies for one set
 * of board definitions, keyed by driver id. The two decode entry points parse the root, check its
 * cmd field and validate each field through shared required/optional helpers, then pass the
 * driver-specific parts to the matching definition's codecs. Every rule violation is thrown as
 * InvalidMessage and caught once in decodeOrNull, which logs a short reason and returns null, so
 * callers only ever see a request or null. The encoders deep-copy the settings or payload they
 * embed, so later changes to a returned message do not reach the caller's objects.
 */
package com.syravio.temon_mainboard.mqtt

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.api.ApplyState
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.ConnectionResult
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.boards.BoardCatalog
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.ControlOperation
import com.syravio.temon_mainboard.core.TemperatureSettingSpec

class MainBoardMqttCodec(
    definitions: List<BoardDefinition> = BoardCatalog.definitions,
) {

    /**
     * If two definitions share a driverId, the later one in the list wins; this map backs both the
     * unknown-driver checks and the getValue call in PTMP decoding.
     */
    private val definitionsById = definitions.associateBy { it.driverId }

    /**
     * Its message becomes the logged reason in decodeOrNull.
     */
    class InvalidMessage(reason: String) : IllegalArgumentException(reason)

    fun decodeEcptOrNull(raw: String): EcptRequest? = decodeOrNull(CMD_ECPT) {
        val root = parseRoot(raw, CMD_ECPT)
        val config = requiredObject(root, "boardConfig")
        val driverId = requiredString(config, "driverId")
        val definition = definitionsById[driverId] ?: invalid("unknown driver")
        val connectionConfig = optionalObject(config, "connection") ?: JsonObject()
        val modeText = optionalString(connectionConfig, "mode")
        /**
         * Mode names must match exactly. An absent mode means AUTO, while a present but unknown
         * value such as lowercase "manual" is rejected instead of falling back.
         */
        val mode = modeText?.let { text -> ConnectionMode.entries.firstOrNull { it.name == text } }
            ?: if (modeText == null) ConnectionMode.AUTO else invalid("invalid mode")
        val port = optionalString(connectionConfig, "port")
        /**
         * AUTO with any port, even a blank one, fails, and MANUAL needs a non-blank port; any
         * other mode is not checked here.
         */
        if (mode == ConnectionMode.AUTO && port != null) invalid("AUTO connection must not contain port")
        if (mode == ConnectionMode.MANUAL && port.isNullOrBlank()) invalid("MANUAL connection requires port")
        val baudRate = optionalInt(connectionConfig, "baudRate")
        /**
         * Zero and negative values fail here; a value beyond Int range has already failed in
         * optionalInt.
         */
        if (baudRate != null && baudRate <= 0) invalid("invalid baudRate")
        // The definition decides whether a missing baud rate has a usable default.
        if (definition.connection.resolveBaudRate(baudRate) == null) invalid("unsupported baudRate")
        /**
         * Keys that are not in the driver's settings schema are dropped before decoding. For
         * example, {"a":1,"x":2} with schema key a becomes {"a":1}, and an absent settings object
         * decodes as empty.
         */
        val settingsSource = compatibleSettings(definition, optionalObject(config, "settings") ?: JsonObject())
        val settingsResult = definition.settingsCodec.decode(settingsSource)
        if (!settingsResult.isSuccess) invalid(settingsResult.error ?: "invalid settings")
        /**
         * The stored installation keeps the raw baudRate, possibly null, rather than the value the
         * definition resolved.
         */
        val settings = settingsResult.value ?: JsonObject()
        /**
         * msgId is optional and only checked to be an integer; encodeBcpt can echo it back in the
         * reply.
         */
        EcptRequest(
            msgId = optionalLong(root, "msgId"),
            boardConfig = MainBoardInstallation(
                driverId = driverId,
                connection = BoardConnection(mode = mode, port = port, baudRate = baudRate),
                settings = settings,
            ),
        )
    }

    /**
     * Decodes a PTMP message only when it targets the currently active driver. A null
     * activeDriverId therefore rejects every message, because a non-blank driverId is required.
     */
    fun decodePtmpOrNull(raw: String, activeDriverId: String?): PtmpRequest? = decodeOrNull(CMD_PTMP) {
        val config = requiredObject(parseRoot(raw, CMD_PTMP), "config")
        val source = requiredString(config, "source").let { text ->
            EnvironmentSource.entries.firstOrNull { it.name == text } ?: invalid("invalid source")
        }
        val driverId = optionalString(config, "driverId")
        if (driverId.isNullOrBlank()) invalid("MAIN_BOARD source requires driverId")
        if (driverId != activeDriverId) invalid("driver mismatch")
        if (definitionsById[driverId] == null) invalid("unknown driver")
        val kind = requiredString(config, "kind").let { text ->
            PtmpKind.entries.firstOrNull { it.name == text } ?: invalid("invalid kind")
        }
        val capability = optionalString(config, "capability")?.let { text ->
            BoardCapability.entries.firstOrNull { it.name == text } ?: invalid("invalid capability")
        }
        val operation = requiredString(config, "operation").let { text ->
            ControlOperation.entries.firstOrNull { it.name == text } ?: invalid("invalid operation")
        }
        // kind and operation must pair as SETTINGS/APPLY or ACTION/EXECUTE, and any other
        // combination fails before the payload is read.
        if (kind == PtmpKind.SETTINGS && operation != ControlOperation.APPLY) invalid("SETTINGS requires APPLY operation")
        if (kind == PtmpKind.ACTION && operation != ControlOperation.EXECUTE) invalid("ACTION requires EXECUTE operation")
        val payload = requiredObject(config, "payload")
        // getValue cannot throw here because the unknown-driver check above has already run.
        val definition = definitionsById.getValue(driverId)
        val payloadResult = when (kind) {
            PtmpKind.SETTINGS -> {
                if (capability == null) invalid("SETTINGS requires capability")
                // The capability must be present and marked supported by this driver's definition.
                if (!definition.capabilitySpec(capability).supported) invalid("unsupported capability")
                // Only boards whose temperature spec is CUSTOM_BOARD_ENVIRONMENT have the settings
                // payload normalized by the environment codec; for all other boards, a copy of the
                // payload is used unchanged.
                if (definition.profile.extraConfigSpec.temperature ==
                    TemperatureSettingSpec.CUSTOM_BOARD_ENVIRONMENT
                ) {
                    definition.environmentCodec.decode(payload)
                } else {
                    CodecResult.success(payload.deepCopy())
                }
            }
            PtmpKind.ACTION -> definition.actionCodec.decode(payload)
        }
        if (!payloadResult.isSuccess) invalid(payloadResult.error ?: "invalid driver payload")
        // A successful result with no value is still treated as invalid, so the request always
        // carries a payload object.
        val normalizedPayload = payloadResult.value ?: invalid("empty driver payload")
        PtmpRequest(
            BoardMessageConfig(
                source = source,
                driverId = driverId,
                kind = kind,
                capability = capability,
                operation = operation,
                payload = normalizedPayload,
            ),
        )
    }

    /**
     * Builds the BCPT reply; the msgId and boardConfig keys are written only when they are
     * present.
     */
    fun encodeBcpt(result: ConnectionResult, msgId: Long?): JsonObject = JsonObject().apply {
        addProperty("cmd", CMD_BCPT)
        addProperty("success", result.success)
        addProperty("errorCode", result.errorCode)
        addProperty("message", result.message)
        msgId?.let { addProperty("msgId", it) }
        result.boardConfig?.let { installation ->
            add(
                "boardConfig",
                JsonObject().apply {
                    addProperty("driverId", installation.driverId)
                    add(
                        "connection",
                        JsonObject().apply {
                            addProperty("mode", installation.connection.mode.name)
                            (result.activePort ?: installation.connection.port)?.let { addProperty("port", it) }
                            installation.connection.baudRate?.let { addProperty("baudRate", it) }
                        },
                    )
                    add("settings", installation.settings.deepCopy())
                },
            )
        }
    }

    /**
     * In this overload, operation defaults from kind (EXECUTE for ACTION, APPLY otherwise), and
     * the payload is copied before it is wrapped.
     */
    fun encodeBtmp(
        payload: JsonObject,
        applyState: ApplyState,
        driverId: String? = null,
        source: EnvironmentSource = EnvironmentSource.MAIN_BOARD,
        capability: BoardCapability? = null,
        kind: PtmpKind = PtmpKind.SETTINGS,
        operation: ControlOperation = if (kind == PtmpKind.ACTION) {
            ControlOperation.EXECUTE
        } else {
            ControlOperation.APPLY
        },
    ): JsonObject = encodeBtmp(
        BoardMessageConfig(source, driverId, kind, capability, operation, payload.deepCopy()),
        applyState,
    )

    fun encodeBtmp(
        config: BoardMessageConfig,
        applyState: ApplyState,
    ): JsonObject = JsonObject().apply {
        addProperty("cmd", CMD_BTMP)
        addProperty("applyState", applyState.name)
        add("config", config.toJson())
    }

    /**
     * A null driverId or capability is omitted rather than written as JSON null, because
     * optionalString would reject an explicit null when the message is decoded again.
     */
    private fun BoardMessageConfig.toJson(): JsonObject = JsonObject().apply {
        addProperty("source", source.name)
        driverId?.let { addProperty("driverId", it) }
        addProperty("kind", kind.name)
        capability?.let { addProperty("capability", it.name) }
        addProperty("operation", operation.name)
        add("payload", payload.deepCopy())
    }

    private fun compatibleSettings(
        definition: BoardDefinition,
        settings: JsonObject,
    ): JsonObject {
        val allowedKeys = definition.settingsSchema.fields.mapTo(mutableSetOf()) { it.key }
        return JsonObject().apply {
            settings.entrySet().forEach { (key, value) ->
                if (key in allowedKeys) add(key, value.deepCopy())
            }
        }
    }

    private fun parseRoot(raw: String, expectedCommand: String): JsonObject {
        // For malformed JSON, the parser throws its own exception, which decodeOrNull catches in
        // the same way as an InvalidMessage.
        val element = JsonParser().parse(raw)
        if (!element.isJsonObject) invalid("root must be object")
        val root = element.asJsonObject
        // A missing or blank cmd fails as "missing cmd" before the comparison.
        if (requiredString(root, "cmd") != expectedCommand) invalid("command mismatch")
        return root
    }

    private fun requiredObject(json: JsonObject, key: String): JsonObject {
        val element = json.get(key) ?: invalid("missing $key")
        if (!element.isJsonObject) invalid("$key must be object")
        return element.asJsonObject
    }

    private fun optionalObject(json: JsonObject, key: String): JsonObject? {
        val element = json.get(key) ?: return null
        if (!element.isJsonObject) invalid("$key must be object")
        return element.asJsonObject
    }

    /**
     * Blank strings count as missing.
     */
    private fun requiredString(json: JsonObject, key: String): String =
        optionalString(json, key)?.takeIf { it.isNotBlank() } ?: invalid("missing $key")

    private fun optionalString(json: JsonObject, key: String): String? {
        val element = json.get(key) ?: return null
        // Numbers, booleans and explicit JSON null are all rejected; for example, {"port": 5}
        // fails with "port must be string".
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) invalid("$key must be string")
        return element.asString
    }

    private inline fun <reified T : Enum<T>> requiredEnum(json: JsonObject, key: String): T =
        requiredString(json, key).let { text -> enumValues<T>().firstOrNull { it.name == text } }
            ?: invalid("invalid $key")

    private inline fun <reified T : Enum<T>> optionalEnum(json: JsonObject, key: String): T? =
        optionalString(json, key)?.let { text -> enumValues<T>().firstOrNull { it.name == text } }
            ?: if (optionalString(json, key) == null) null else invalid("invalid $key")

    private fun optionalLong(json: JsonObject, key: String): Long? {
        val element = json.get(key) ?: return null
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) invalid("$key must be integer")
        // Numbers are checked against their literal text. 12 passes, while 1.0, 1e3 and 007 fail
        // the pattern; 9223372036854775808 matches the pattern but fails toLongOrNull and is
        // reported as out of range.
        val raw = element.asJsonPrimitive.asString
        if (!INTEGER_PATTERN.matches(raw)) invalid("$key must be integer")
        return raw.toLongOrNull() ?: invalid("$key is out of range")
    }

    private fun optionalInt(json: JsonObject, key: String): Int? =
        optionalLong(json, key)?.let {
            // For example, 3000000000 is a valid Long but fails here.
            if (it !in Int.MIN_VALUE..Int.MAX_VALUE) invalid("$key is out of range")
            it.toInt()
        }

    private fun invalid(reason: String): Nothing = throw InvalidMessage(reason)

    /**
     * Catches every Throwable, including parser errors, so the caller gets null instead of an
     * exception.
     */
    private inline fun <T> decodeOrNull(command: String, block: () -> T): T? = try {
        block()
    } catch (throwable: Throwable) {
        BoardLog.w(TAG, "Ignore $command: ${throwable.safeReason()}")
        null
    }

    /**
     * InvalidMessage texts are logged as they are, while other failures log only their class name;
     * either is cut to 120 characters.
     */
    private fun Throwable.safeReason(): String =
        (if (this is InvalidMessage) message ?: "invalid message" else javaClass.simpleName.ifBlank { "decode failure" })
            .take(120)

    companion object {
        private const val TAG = "MainBoardMqtt"
        // The inbound commands ECPT and PTMP are compared exactly against cmd, and BCPT and BTMP
        // are written on outgoing replies.
        private const val CMD_ECPT = "ECPT"
        private const val CMD_BCPT = "BCPT"
        private const val CMD_PTMP = "PTMP"
        private const val CMD_BTMP = "BTMP"

        // matches requires the whole string to fit: an optional minus sign, then either 0 or
        // digits with no leading zero.
        private val INTEGER_PATTERN = Regex("-?(0|[1-9][0-9]*)")
    }
}

/*
 * Validates and normalizes the JSON form of an M102 environment config, which has thermostat
 * groups holding per-cabinet settings plus a light control block. decode first runs the raw
 * JsonObject through validate, which returns the first error message or null. It then maps the
 * object through Gson into M102EnvironmentConfig and back to a JsonObject. Any exception along the
 * way becomes a generic failure. The private field readers return null for a missing key or a
 * wrong JSON type, so each elvis return in validate turns a bad field into its own message.
 */
package com.syravio.temon_mainboard.boards.s102

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec
import com.syravio.temon_mainboard.core.LightControlMode
import com.syravio.temon_mainboard.core.M102EnvironmentConfig
import com.syravio.temon_mainboard.core.ThermostatMode

/**
 * maxAddress bounds both the cabinet address and the cabinet count per group.
 */
class M102EnvironmentCodec(
    private val maxAddress: Int = 3
) : JsonCodec<JsonObject> {
    private val gson = Gson()

    override fun encode(value: JsonObject): JsonObject {
        // A deep copy means later changes to the caller's tree and the returned tree never affect
        // each other.
        return value.deepCopy()
    }

    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        // The return below exits decode itself, not just the lambda, because runCatching is
        // inline.
        return runCatching {
            val error = validate(json)
            if (error != null) {
                return CodecResult.failure(error)
            }

            val config = gson.fromJson(json, M102EnvironmentConfig::class.java)
                ?: return CodecResult.failure("invalid M102 environment config")

            // The result is the config as Gson serializes M102EnvironmentConfig, not the input
            // tree, so fields unknown to that type are dropped.
            CodecResult.success(gson.toJsonTree(config).asJsonObject)
        }.getOrElse {
            CodecResult.failure("invalid M102 environment config")
        }
    }

    // Returns an error message for the first invalid field, or null when the JSON is valid.
    private fun validate(value: JsonObject): String? {
        // The value is only checked for presence and type; it is never used here.
        booleanField(value, "compressorDelayEnabled")
            ?: return "missing or invalid M102 compressor delay setting"

        val thermostatControl = objectField(value, "thermostatControl")
            ?: return "missing or invalid thermostatControl"

        // Objects carrying these older keys are rejected outright, not converted.
        if (thermostatControl.has("cabinets") || thermostatControl.has("runtimePolicy")) {
            return "legacy M102 environment format is not supported"
        }

        // Thermostat groups
        val groups = arrayField(thermostatControl, "groups")
            ?: return "missing or invalid M102 thermostat groups"

        // Group indexes are limited to 1..3 and must be unique, so at most three groups can pass
        // anyway.
        if (groups.size() !in 1..3) {
            return "M102 thermostat groups must contain 1 to 3 items"
        }

        // humidityByAddress remembers the first humidity pair seen per cabinet address.
        // firstAddresses holds the address set of the first group, used for comparison.
        val seenIndexes = LinkedHashSet<Int>()
        val humidityByAddress = LinkedHashMap<Int, Pair<Boolean, Int>>()
        var firstAddresses: Set<Int>? = null

        for (groupElement in groups) {
            if (!groupElement.isJsonObject) {
                return "invalid M102 thermostat group"
            }
            val group = groupElement.asJsonObject

            val index = intField(group, "index", 1..3)
                ?: return "invalid M102 thermostat group index"
            if (!seenIndexes.add(index)) {
                return "duplicate M102 thermostat group index"
            }

            booleanField(group, "enabled")
                ?: return "missing or invalid M102 thermostat group enabled"

            val window = objectField(group, "window")
                ?: return "missing or invalid M102 thermostat group window"

            // 0..1439 covers every minute of a day, since 24 × 60 − 1 = 1439. A start later than
            // the end, such as 1320 to 360, passes this check.
            val start = intField(window, "startMinuteOfDay", 0..1439)
                ?: return "invalid M102 thermostat start time"
            val end = intField(window, "endMinuteOfDay", 0..1439)
                ?: return "invalid M102 thermostat end time"
            if (start == end) {
                return "M102 schedule start and end cannot be equal"
            }

            val cabinets = arrayField(group, "cabinets")
                ?: return "missing or invalid M102 thermostat cabinets"
            if (cabinets.size() !in 1..maxAddress) {
                return "invalid M102 thermostat cabinet count"
            }

            val addresses = LinkedHashSet<Int>()

            for (cabinetElement in cabinets) {
                if (!cabinetElement.isJsonObject) {
                    return "invalid M102 thermostat cabinet"
                }
                val cabinet = cabinetElement.asJsonObject

                if (cabinet.has("enabled") || cabinet.has("windows") || cabinet.has("hysteresisTemp")) {
                    return "legacy M102 cabinet fields are not supported"
                }

                val address = intField(cabinet, "address", 1..maxAddress)
                    ?: return "invalid M102 cabinet address"
                if (!addresses.add(address)) {
                    return "duplicate M102 cabinet address"
                }

                val mode = stringField(cabinet, "mode")
                    ?: return "missing or invalid M102 thermostat mode"
                if (mode !in ThermostatMode.values().map { it.name }) {
                    return "invalid M102 thermostat mode"
                }

                // The range bounds the JSON value only, with no unit conversion.
                intField(cabinet, "targetTemp", 0..127)
                    ?: return "M102 target temperature must be between 0 and 127"

                val humidityEnabled = booleanField(cabinet, "humidityControlEnabled")
                    ?: return "missing or invalid M102 humidity control enabled"
                val humidityThreshold = intField(cabinet, "humidityThreshold", 0..100)
                    ?: return "M102 humidity threshold must be between 0 and 100"

                val humidity = humidityEnabled to humidityThreshold
                // putIfAbsent returns the earlier pair for a repeated address. For example, if
                // address 2 has (true, 60) in group 1 and (true, 70) in group 2, the second
                // comparison fails.
                if (humidityByAddress.putIfAbsent(address, humidity) != null &&
                    humidityByAddress[address] != humidity
                ) {
                    return "M102 humidity settings must match across thermostat groups"
                }
            }

            // Set equality ignores order, so {1,2} and {2,1} match, while {1,3} fails against
            // {1,2}.
            if (firstAddresses == null) {
                firstAddresses = addresses
            } else if (firstAddresses != addresses) {
                return "M102 cabinet addresses must match across groups"
            }
        }

        // A missing index 1 gets the same message as a disabled group 1.
        if (1 !in seenIndexes) {
            return "M102 first thermostat group must be enabled"
        }

        // Group 1 need not be first in the array, so it is searched by index.
        val firstGroup = groups.firstOrNull {
            it.isJsonObject && intField(it.asJsonObject, "index", 1..3) == 1
        }
        if (firstGroup?.asJsonObject?.let { booleanField(it, "enabled") } != true) {
            return "M102 first thermostat group must be enabled"
        }

        // Light control
        val lightControl = objectField(value, "lightControl")
            ?: return "missing or invalid M102 lightControl"

        if (lightControl.has("windows") || lightControl.has("addresses")) {
            return "legacy M102 light fields are not supported"
        }

        val lightMode = stringField(lightControl, "mode")
            ?: return "missing or invalid M102 light mode"
        if (lightMode !in LightControlMode.values().map { it.name }) {
            return "invalid M102 light mode"
        }

        val schedules = arrayField(lightControl, "schedules")
            ?: return "missing or invalid M102 light schedules"
        // The size limit applies in every mode, even though the entries are only inspected in
        // scheduled mode.
        if (schedules.size() > 3) {
            return "M102 light schedules must contain at most 3 items"
        }

        // Outside scheduled mode the schedule entries are never read, so malformed entries pass.
        if (lightMode != LightControlMode.SCHEDULED.name) {
            return null
        }

        if (schedules.size() == 0) {
            return "M102 light schedules must contain 1 to 3 items in scheduled mode"
        }

        // Here the first array element must be enabled, unlike the thermostat groups, which are
        // matched by index.
        val firstSchedule = schedules.get(0).takeIf { it.isJsonObject }
        if (firstSchedule?.asJsonObject?.let { booleanField(it, "enabled") } != true) {
            return "M102 first light schedule must be enabled"
        }

        for (scheduleElement in schedules) {
            if (!scheduleElement.isJsonObject) {
                return "invalid M102 light schedule"
            }
            val schedule = scheduleElement.asJsonObject

            val enabled = booleanField(schedule, "enabled")
                ?: return "missing or invalid M102 light schedule enabled"

            val window = objectField(schedule, "window")
                ?: return "missing or invalid M102 light schedule window"

            val start = intField(window, "startMinuteOfDay", 0..1439)
                ?: return "invalid M102 light start time"
            val end = intField(window, "endMinuteOfDay", 0..1439)
                ?: return "invalid M102 light end time"

            // A disabled schedule may have equal start and end minutes.
            if (enabled && start == end) {
                return "M102 light schedule start and end cannot be equal"
            }
        }

        return null
    }

    private fun objectField(obj: JsonObject, key: String): JsonObject? {
        return obj.get(key)
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
    }

    private fun arrayField(obj: JsonObject, key: String): JsonArray? {
        return obj.get(key)
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
    }

    private fun booleanField(obj: JsonObject, key: String): Boolean? {
        return obj.get(key)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean
    }

    private fun stringField(obj: JsonObject, key: String): String? {
        return obj.get(key)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
    }

    /**
     * Returns null unless the value is a JSON number written as a plain integer that fits in Int
     * and lies in range.
     */
    private fun intField(obj: JsonObject, key: String, range: IntRange): Int? {
        val primitive = obj.get(key)
            ?.takeIf { it.isJsonPrimitive }
            ?.asJsonPrimitive
            ?: return null

        if (!primitive.isNumber) return null
        // This rejects fractional and exponent forms such as 1.5 or 1e2, which asInt would
        // otherwise truncate or convert.
        if (!INTEGER_PATTERN.matches(primitive.asString)) return null

        // A value like 99999999999 matches the pattern, but toIntOrNull returns null for it
        // because it overflows Int.
        return primitive.asString
            .toIntOrNull()
            ?.takeIf { it in range }
    }

    private companion object {
        /**
         * The pattern is an optional minus sign followed by either 0 or digits without a leading
         * zero.
         */
        private val INTEGER_PATTERN = Regex("""-?(0|[1-9][0-9]*)""")
    }
}

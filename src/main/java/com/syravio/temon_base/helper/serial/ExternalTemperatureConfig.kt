/*
 * Holds three temperature-control groups (cooling, defrost, heating), each an enabled flag with
 * upper and lower limits, and converts them between a Gson JsonObject, this record and
 * TempSendBean. Incoming JSON goes through decodeOrNull, which checks keys, types, integer range
 * and limit order, and returns null after logging on any failure. from and toTempSendBean map
 * cooling, defrost and heating to the bean's T1, T2 and T3 fields without validation.
 */
package com.syravio.temon_base.helper.serial

import com.google.gson.JsonObject
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.TempSendBean

data class ExternalTemperatureConfig(
    val coolingEnabled: Boolean,
    val coolingUpper: Int,
    val coolingLower: Int,
    val defrostEnabled: Boolean,
    val defrostUpper: Int,
    val defrostLower: Int,
    val heatingEnabled: Boolean,
    val heatingUpper: Int,
    val heatingLower: Int,
) {
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("coolingEnabled", coolingEnabled)
        addProperty("coolingUpper", coolingUpper)
        addProperty("coolingLower", coolingLower)
        addProperty("defrostEnabled", defrostEnabled)
        addProperty("defrostUpper", defrostUpper)
        addProperty("defrostLower", defrostLower)
        addProperty("heatingEnabled", heatingEnabled)
        addProperty("heatingUpper", heatingUpper)
        addProperty("heatingLower", heatingLower)
    }

    fun toTempSendBean(): TempSendBean = TempSendBean().also { bean ->
        bean.useT1 = coolingEnabled
        bean.Upper1 = coolingUpper
        bean.Lower1 = coolingLower
        bean.useT2 = defrostEnabled
        bean.Upper2 = defrostUpper
        bean.Lower2 = defrostLower
        bean.useT3 = heatingEnabled
        bean.Upper3 = heatingUpper
        bean.Lower3 = heatingLower
    }

    companion object {
        private const val TAG = "ExternalTemperature"
        private val keys = setOf(
            "coolingEnabled", "coolingUpper", "coolingLower",
            "defrostEnabled", "defrostUpper", "defrostLower",
            "heatingEnabled", "heatingUpper", "heatingLower",
        )

        fun decodeOrNull(payload: JsonObject): ExternalTemperatureConfig? {
            return try {
                // The key set must equal the nine names exactly, so a payload with one extra or
                // one missing field is rejected as a whole, before any value is read.
                require(payload.keySet() == keys) { "fields do not match schema" }
                ExternalTemperatureConfig(
                    requiredBoolean(payload, "coolingEnabled"),
                    requiredTemperature(payload, "coolingUpper"),
                    requiredTemperature(payload, "coolingLower"),
                    requiredBoolean(payload, "defrostEnabled"),
                    requiredTemperature(payload, "defrostUpper"),
                    requiredTemperature(payload, "defrostLower"),
                    requiredBoolean(payload, "heatingEnabled"),
                    requiredTemperature(payload, "heatingUpper"),
                    requiredTemperature(payload, "heatingLower"),
                ).also {
                    // Limit order is checked on the built object; for example coolingLower 5 with
                    // coolingUpper 3 fails, while equal limits pass.
                    require(it.coolingLower <= it.coolingUpper &&
                        it.defrostLower <= it.defrostUpper &&
                        it.heatingLower <= it.heatingUpper) { "lower temperature exceeds upper temperature" }
                }
            } catch (throwable: Throwable) {
                // Logging is wrapped in runCatching so a failing logger cannot throw out of
                // decodeOrNull; the result is null either way.
                runCatching {
                    Logger.e(TAG, "Ignore PTMP external temperature settings: ${safeReason(throwable)}")
                }
                null
            }
        }

        /**
         * Copies bean fields without the range or order checks that decodeOrNull applies.
         */
        fun from(bean: TempSendBean): ExternalTemperatureConfig = ExternalTemperatureConfig(
            coolingEnabled = bean.useT1,
            coolingUpper = bean.Upper1,
            coolingLower = bean.Lower1,
            defrostEnabled = bean.useT2,
            defrostUpper = bean.Upper2,
            defrostLower = bean.Lower2,
            heatingEnabled = bean.useT3,
            heatingUpper = bean.Upper3,
            heatingLower = bean.Lower3,
        )

        private fun requiredBoolean(payload: JsonObject, key: String): Boolean {
            val value = payload.get(key) ?: throw IllegalArgumentException("missing $key")
            // Only a JSON boolean passes; the string "true" or the number 1 is rejected.
            require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) { "$key must be boolean" }
            return value.asBoolean
        }

        private fun requiredTemperature(payload: JsonObject, key: String): Int {
            val value = payload.get(key) ?: throw IllegalArgumentException("missing $key")
            // isNumber also accepts values like 4.5 or 1e2, so the number's text is checked next.
            require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber) { "$key must be integer" }
            val text = value.asJsonPrimitive.asString
            // The pattern rejects fractions, exponents and leading zeros: "4.0" and "07" fail,
            // while "-12" and "0" pass.
            require(Regex("-?(0|[1-9][0-9]*)").matches(text)) { "$key must be integer" }
            // Digit strings too long for Int give null from toIntOrNull and end as out of range,
            // as does 150.
            return text.toIntOrNull()?.takeIf { it in -99..99 }
                ?: throw IllegalArgumentException("$key out of range")
        }

        // Failure reason for the log, cut to at most 120 characters.
        private fun safeReason(throwable: Throwable): String =
            (throwable.message ?: throwable.javaClass.simpleName).take(120)
    }
}

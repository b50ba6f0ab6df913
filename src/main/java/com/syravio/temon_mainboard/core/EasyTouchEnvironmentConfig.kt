/*
 * Holds per-cabinet environment settings (light schedule, left and right compartment modes, energy
 * window and temperature targets) and normalizes them. Cabinet.sanitized clamps each field into
 * its allowed range. The outer sanitized also drops cabinets whose type is not in
 * CABINET_TYPE_ORDER, keeps one cabinet per type and sorts them into that list's order.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class EasyTouchEnvironmentConfig(
    var cabinets: List<Cabinet> = emptyList(),
) : Serializable {
    data class Cabinet(
        var cabinetType: Int,
        var lightMode: Int = LIGHT_OFF,
        var lightStartMinute: Int = 0,
        var lightEndMinute: Int = 0,
        var leftMode: Int = COMPARTMENT_OFF,
        var rightMode: Int = COMPARTMENT_OFF,
        var energyEnabled: Boolean = false,
        var energyStartMinute: Int = 0,
        var energyEndMinute: Int = 0,
        var coolingTarget: Int = DEFAULT_COOLING_TARGET,
        var heatingTarget: Int = DEFAULT_HEATING_TARGET,
    ) : Serializable {
        /**
         * Only ranged fields are clamped; cabinetType and energyEnabled are copied unchanged. For
         * example, lightMode 5 becomes LIGHT_ON (2), and coolingTarget 0 becomes 1.
         */
        fun sanitized(): Cabinet {
            return copy(
                lightMode = lightMode.coerceIn(LIGHT_AUTO, LIGHT_ON),
                lightStartMinute = lightStartMinute.coerceIn(MINUTE_RANGE),
                lightEndMinute = lightEndMinute.coerceIn(MINUTE_RANGE),
                leftMode = leftMode.coerceIn(COMPARTMENT_COOL, COMPARTMENT_OFF),
                rightMode = rightMode.coerceIn(COMPARTMENT_COOL, COMPARTMENT_OFF),
                energyStartMinute = energyStartMinute.coerceIn(MINUTE_RANGE),
                energyEndMinute = energyEndMinute.coerceIn(MINUTE_RANGE),
                coolingTarget = coolingTarget.coerceIn(COOLING_TARGET_RANGE),
                heatingTarget = heatingTarget.coerceIn(HEATING_TARGET_RANGE),
            )
        }
    }

    fun sanitized(): EasyTouchEnvironmentConfig {
        // associateBy keeps the last cabinet when a type appears more than once.
        val sourceByType = cabinets.map { it.sanitized() }
            .filter { it.cabinetType in CABINET_TYPE_ORDER }
            .associateBy { it.cabinetType }
        // The result follows CABINET_TYPE_ORDER and skips types that have no cabinet, so input
        // types [1, 11] come back as [11, 1].
        return EasyTouchEnvironmentConfig(
            cabinets = CABINET_TYPE_ORDER.mapNotNull { cabinetType -> sourceByType[cabinetType] },
        )
    }

    companion object {
        val CABINET_TYPE_ORDER = listOf(11, 9, 8, 7, 6, 1, 2, 3, 4)
        /**
         * This is 0..1439, covering every minute of a day.
         */
        val MINUTE_RANGE = 0..(23 * 60 + 59)
        val COOLING_TARGET_RANGE = 1..20
        val HEATING_TARGET_RANGE = 20..40
        const val LIGHT_AUTO = 0
        const val LIGHT_OFF = 1
        const val LIGHT_ON = 2
        const val COMPARTMENT_COOL = 0
        const val COMPARTMENT_HEAT = 1
        const val COMPARTMENT_OFF = 2
        const val DEFAULT_COOLING_TARGET = 1
        const val DEFAULT_HEATING_TARGET = 20
    }
}

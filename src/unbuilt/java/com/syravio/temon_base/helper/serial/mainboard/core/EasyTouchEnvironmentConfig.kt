/*
 * Holds serializable per-cabinet light, compartment, energy-window and temperature-target
 * settings; sanitized() returns a normalized copy that first clamps each cabinet's values into the
 * constant ranges, then filters, deduplicates and reorders cabinets by CABINET_TYPE_ORDER.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import java.io.Serializable

/**
 * EasyTouch 环境配置
 */
data class EasyTouchEnvironmentConfig(
    var cabinets: List<Cabinet> = emptyList()
) : Serializable {

    /** 清洗各柜配置, 丢弃未知柜型, 每种柜型只保留一个并按固定顺序排列 */
    fun sanitized(): EasyTouchEnvironmentConfig {
        // associateBy keeps the last cabinet for a repeated type, so types [2, 11, 5, 2] become
        // [11, 2], using the second type-2 entry and dropping the unknown type 5.
        return copy(
            cabinets = cabinets.map { it.sanitized() }
                .filter { it.cabinetType in CABINET_TYPE_ORDER }
                .associateBy { it.cabinetType }
                .let { cabinetsByType ->
                    CABINET_TYPE_ORDER.mapNotNull { cabinetsByType[it] }
                }
        )
    }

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
        var heatingTarget: Int = DEFAULT_HEATING_TARGET
    ) : Serializable {
        /**
         * Clamps each numeric field instead of rejecting it, while cabinetType and energyEnabled
         * pass through unchanged; for example, lightMode 5 becomes 2, lightStartMinute 1500
         * becomes 1439, and coolingTarget 0 becomes 1.
         */
        fun sanitized(): Cabinet {
            return copy(
                cabinetType = cabinetType,
                lightMode = lightMode.coerceIn(LIGHT_AUTO, LIGHT_ON),
                lightStartMinute = lightStartMinute.coerceIn(MINUTE_RANGE),
                lightEndMinute = lightEndMinute.coerceIn(MINUTE_RANGE),
                leftMode = leftMode.coerceIn(COMPARTMENT_COOL, COMPARTMENT_OFF),
                rightMode = rightMode.coerceIn(COMPARTMENT_COOL, COMPARTMENT_OFF),
                energyStartMinute = energyStartMinute.coerceIn(MINUTE_RANGE),
                energyEndMinute = energyEndMinute.coerceIn(MINUTE_RANGE),
                coolingTarget = coolingTarget.coerceIn(COOLING_TARGET_RANGE),
                heatingTarget = heatingTarget.coerceIn(HEATING_TARGET_RANGE)
            )
        }
    }

    companion object {
        /** 灯光模式 */
        const val LIGHT_AUTO = 0
        const val LIGHT_OFF = 1
        const val LIGHT_ON = 2

        /** 左右区域模式 */
        const val COMPARTMENT_COOL = 0
        const val COMPARTMENT_HEAT = 1
        const val COMPARTMENT_OFF = 2

        const val DEFAULT_COOLING_TARGET = 1
        const val DEFAULT_HEATING_TARGET = 20

        val CABINET_TYPE_ORDER = listOf(11, 9, 8, 7, 6, 1, 2, 3, 4)

        /**
         * Minutes of a day, 0 to 1439, used for the start and end of both the light and energy
         * windows.
         */
        val MINUTE_RANGE = 0..1439
        val COOLING_TARGET_RANGE = 1..20
        val HEATING_TARGET_RANGE = 20..40
    }
}

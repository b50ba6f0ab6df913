/*
 * Describes the ADH815 protocol fields A/B/C/D and normalizes them. sanitized rebuilds the config
 * with unknown run modes reset to 0x00, switch values other than 1 reset to 0, and the threshold
 * clamped to 0–255. isValid and dropDetectionEnabled both go through sanitized, so an unlisted run
 * mode reads as detection off.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import java.io.Serializable

/**
 * ADH815 硬件配置，对应协议字段 A/B/C/D。
 */
data class Adh815HardwareConfig(
    /** A：出货模式/是否检测掉货。bit7 开启掉货检测，只接受 RUN_MODES 中的组合。 */
    var runMode: Int = RUN_MODE_DEFAULT,
    /** B：分层/出货顺序方向，取值 0 或 1。 */
    var lineSequence: Int = 0,
    /** C：正/负逻辑开关，取值 0 或 1。 */
    var positiveNegative: Int = 0,
    /** D：两线电机阈值，范围 0-255。 */
    var motorThresholdScale: Int = 0,
) : Serializable {

    /** bit7 开启掉货检测。 */
    fun dropDetectionEnabled(): Boolean =
        sanitized().runMode and RUN_MODE_DROP_DETECTION_BIT != 0

    /**
     * A config is valid when sanitizing changes nothing, judged by data-class equality over all
     * four fields.
     */
    val isValid: Boolean
        get() = this == sanitized()

    fun sanitized(): Adh815HardwareConfig = Adh815HardwareConfig(
        runMode = sanitizeRunMode(runMode),
        lineSequence = sanitizeSwitch(lineSequence),
        positiveNegative = sanitizeSwitch(positiveNegative),
        motorThresholdScale = motorThresholdScale.coerceIn(0, 0xFF),
    )

    companion object {
        /** 默认：关闭掉货检测。 */
        const val RUN_MODE_DEFAULT = 0x00

        /** bit7=1 表示开启掉货检测。 */
        private const val RUN_MODE_DROP_DETECTION_BIT = 0x80

        /** A/Run_Mode 可选组合；bit7 置位的组合开启掉货检测。 */
        val RUN_MODES: List<Int> = listOf(
            0x00,
            0x80,
            0x10,
            0x90,
            0x20,
            0xA0,
            0xB0,
            0x08,
            0x88,
            0x18,
            0x98,
            0x28,
            0xA8,
            0xB8,
        )

        // A null input yields the default config, which already passes sanitizing.
        fun sanitized(config: Adh815HardwareConfig?): Adh815HardwareConfig =
            (config ?: Adh815HardwareConfig()).sanitized()

        // Only exact members of RUN_MODES pass. For example, 0xC0 has bit7 set but falls back to
        // 0x00, which turns detection off.
        private fun sanitizeRunMode(value: Int): Int =
            value.takeIf { it in RUN_MODES } ?: RUN_MODE_DEFAULT

        private fun sanitizeSwitch(value: Int): Int =
            when (value) {
                1 -> 1
                0 -> 0
                else -> 0
            }
    }
}

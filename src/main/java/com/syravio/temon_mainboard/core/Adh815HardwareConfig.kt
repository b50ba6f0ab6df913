/*
 * Holds the four writable ADH815 settings as mutable integers and normalizes them. sanitized()
 * builds a new copy: runMode falls back to 0x00 unless it is listed in RUN_MODES, each switch is
 * 0x01 only when it is exactly 0x01 and 0x00 otherwise, and the threshold is clamped to 0..0xFF.
 * isValid() compares the object with that copy using data-class equality. dropDetectionEnabled()
 * tests bit 7 of the sanitized runMode, so 0x90 gives true.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

/**
 * ADH815 可写硬件配置。
 *
 * @property runMode 电机配置字，bit7=1为出货检测，取值限于 [RUN_MODES]。
 * @property lineSequence 流水顺序，取值 00/01。
 * @property positiveNegative 正反方向，取值 00/01。
 * @property motorThresholdScale 两线电机阈值缩放量，取值 00-FF。
 */
data class Adh815HardwareConfig(
    var runMode: Int = RUN_MODE_DEFAULT,
    var lineSequence: Int = 0,
    var positiveNegative: Int = 0,
    var motorThresholdScale: Int = 0
) : Serializable {

    /**
     * 电机配置字bit7控制的出货检测配置。
     */
    fun dropDetectionEnabled(): Boolean = sanitized().runMode and RUN_MODE_DROP_DETECTION_BIT != 0

    /**
     * 返回参数合法性。
     */
    fun isValid(): Boolean = this == sanitized()

    /**
     * 清理输入值，避免参数区携带未定义字节值。
     */
    fun sanitized(): Adh815HardwareConfig {
        return Adh815HardwareConfig(
            runMode = sanitizeRunMode(runMode),
            lineSequence = sanitizeSwitch(lineSequence),
            positiveNegative = sanitizeSwitch(positiveNegative),
            motorThresholdScale = motorThresholdScale.coerceIn(0, 0xFF)
        )
    }

    companion object {
        /**
         * 电机配置字默认值。
         */
        const val RUN_MODE_DEFAULT = 0x00

        /**
         * 电机配置字出货检测开关位。
         */
        private const val RUN_MODE_DROP_DETECTION_BIT = 0x80

        /**
         * 电机配置字允许值。
         */
        val RUN_MODES = listOf(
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
            0xB8
        )

        /**
         * For example, 0x90 is kept, while 0x40 is not listed and becomes 0x00.
         */
        private fun sanitizeRunMode(value: Int): Int {
            return if (value in RUN_MODES) value else RUN_MODE_DEFAULT
        }

        /**
         * Any value other than 0x01, such as 0x02 or -1, becomes 0x00.
         */
        private fun sanitizeSwitch(value: Int): Int {
            return if (value == 0x01) 0x01 else 0x00
        }

        /**
         * 获取清理后的配置。
         */
        fun sanitized(config: Adh815HardwareConfig?): Adh815HardwareConfig {
            // A null config gives a sanitized default instance, so callers always get a non-null
            // result.
            return (config ?: Adh815HardwareConfig()).sanitized()
        }
    }
}

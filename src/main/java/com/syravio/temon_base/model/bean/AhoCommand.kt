package com.syravio.temon_base.model.bean

/**
 * 指令 DTO。
 *
 * @property backTime 倒计时秒数（默认 60，限制在 10 到 600 之间，含边界；负数视为无效）。
 */
class AhoCommand : MqttBase() {
    var backTime: Int? = null
    var checkStatus: Int? = null
    var opName: String? = null

    companion object {
        const val MIN_BACK_TIME_SECONDS = 10L
        const val DEFAULT_BACK_TIME_SECONDS = 60L
        const val MAX_BACK_TIME_SECONDS = 600L
    }

    /**
     * 返回执行侧可直接使用的倒计时秒数（已处理默认值与数值边界）。
     */
    fun normalizedBackTimeSeconds(): Long? {
        // A null value becomes 60. A negative value returns null. Other values are clamped, for
        // example 5 becomes 10 and 1000 becomes 600.
        val resolved = backTime?.toLong() ?: DEFAULT_BACK_TIME_SECONDS
        if (resolved < 0) return null
        return resolved.coerceIn(MIN_BACK_TIME_SECONDS, MAX_BACK_TIME_SECONDS)
    }
}

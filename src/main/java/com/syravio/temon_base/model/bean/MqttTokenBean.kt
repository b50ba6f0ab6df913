package com.syravio.temon_base.model.bean

import java.io.Serializable

/**
 * MQTT Token Bean
 * 保存 MQTT Token 和过期时间
 */
class MqttTokenBean : Serializable {
    /**
     * Token 值
     */
    var token: String? = null

    /**
     * 过期时间戳 (毫秒)
     */
    var expireTime: Long = 0

    /**
     * 检查 Token 是否已过期
     * @param bufferMinutes 提前刷新缓冲时间（分钟），默认30分钟
     * @return true 表示已过期或即将过期
     */
    fun isExpired(bufferMinutes: Long = 30): Boolean {
        // An expireTime of 0 or less counts as expired.
        if (expireTime <= 0) return true
        // With the default of 30, a token counts as expired 1,800,000 ms before expireTime.
        return System.currentTimeMillis() >= (expireTime - bufferMinutes * 60 * 1000)
    }

    /**
     * 检查 Token 是否有效
     */
    fun isValid(): Boolean = !isExpired(0)

    /**
     * 获取剩余有效时间（毫秒）
     */
    fun getRemainingTime(): Long {
        if (expireTime <= 0) return 0
        val remaining = expireTime - System.currentTimeMillis()
        // Never negative, so a past expiry gives 0.
        return if (remaining > 0) remaining else 0
    }
}

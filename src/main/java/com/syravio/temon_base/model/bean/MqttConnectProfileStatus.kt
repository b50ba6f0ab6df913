/*
 * Immutable snapshot of a profile's code, message, retry delay and update time; an empty code
 * counts as absent.
 */
package com.syravio.temon_base.model.bean

data class MqttConnectProfileStatus(
    val code: String? = null,
    val message: String? = null,
    val retryAfterSeconds: Long = 0L,
    val lastUpdatedAt: Long = 0L
) {
    fun hasCode(): Boolean = !code.isNullOrEmpty()
}

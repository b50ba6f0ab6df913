/*
 * Turns MQTT profile results into decisions: whether a stored local profile may be used, which
 * profile a numeric response code maps to, whether to retry, whether to persist the full profile,
 * and how long to wait. Every decision reads only the bean's code, deliveryState, retry delay or
 * completeness.
 */
package com.syravio.temon_base.model.bean

object MqttConnectProfilePolicy {
    const val PROFILE_CODE_DEVICE_DISABLED = "DEVICE_DISABLED"
    const val PROFILE_CODE_DEVICE_NOT_ACTIVE = "DEVICE_NOT_ACTIVE"
    const val PROFILE_CODE_MQTT_CREDENTIAL_NOT_PROVISIONED = "MQTT_CREDENTIAL_NOT_PROVISIONED"
    const val PROFILE_CODE_SUSPECT_IMEI_CHANGED = "SUSPECT_IMEI_CHANGED"

    private const val PROFILE_CODE_ALREADY_DELIVERED = "PROFILE_ALREADY_DELIVERED"
    private const val PROFILE_CODE_SIGN_INVALID = "SIGN_INVALID"

    private const val RESPONSE_CODE_DEVICE_REGISTERED_NO_CREDENTIAL = 2
    private const val RESPONSE_CODE_DEVICE_NOT_REGISTERED = 3
    private const val RESPONSE_CODE_SUSPECT_IMEI_CHANGED = 4

    private const val MESSAGE_DEVICE_REGISTERED_NO_CREDENTIAL = "设备已登记但未开通MQTT凭证，请联系管理员"
    private const val MESSAGE_DEVICE_NOT_REGISTERED = "设备未登记，请扫码注册"
    private const val MESSAGE_SUSPECT_IMEI_CHANGED = "设备编号疑似变化，请联系管理员处理"

    /**
     * Only the already-delivered code allows falling back to the locally saved profile.
     */
    fun canUseLocalProfile(profile: MqttConnectProfileBean): Boolean {
        return profile.code == PROFILE_CODE_ALREADY_DELIVERED
    }

    /**
     * Codes 2, 3 and 4 become profiles with a matching code and the given message, or a built-in
     * message when it is null; any other code returns null.
     */
    fun profileForResponseCode(responseCode: Int, message: String?): MqttConnectProfileBean? {
        val profile = when (responseCode) {
            RESPONSE_CODE_DEVICE_REGISTERED_NO_CREDENTIAL -> MqttConnectProfileBean().apply {
                code = PROFILE_CODE_MQTT_CREDENTIAL_NOT_PROVISIONED
                this.message = message ?: MESSAGE_DEVICE_REGISTERED_NO_CREDENTIAL
            }
            RESPONSE_CODE_DEVICE_NOT_REGISTERED -> MqttConnectProfileBean().apply {
                code = PROFILE_CODE_DEVICE_NOT_ACTIVE
                this.message = message ?: MESSAGE_DEVICE_NOT_REGISTERED
            }
            RESPONSE_CODE_SUSPECT_IMEI_CHANGED -> MqttConnectProfileBean().apply {
                code = PROFILE_CODE_SUSPECT_IMEI_CHANGED
                this.message = message ?: MESSAGE_SUSPECT_IMEI_CHANGED
            }
            else -> null
        }
        return profile
    }

    /**
     * Disabled-device codes and unknown or null codes all retry; only SIGN_INVALID and
     * PROFILE_ALREADY_DELIVERED stop retries.
     */
    fun shouldRetry(profile: MqttConnectProfileBean): Boolean {
        if (isDeviceDisabledCode(profile.code)) return true
        return when (profile.code) {
            PROFILE_CODE_SIGN_INVALID,
            PROFILE_CODE_ALREADY_DELIVERED -> false
            else -> true
        }
    }

    /**
     * Needs every connection field plus either code OK or deliveryState DELIVERED.
     */
    fun shouldSaveFullProfile(profile: MqttConnectProfileBean): Boolean {
        return profile.hasCompleteProfile() && (profile.code == "OK" || profile.deliveryState == "DELIVERED")
    }

    fun retryAfterMillis(profile: MqttConnectProfileBean): Long {
        // The normalized delay is already positive, so 30 seconds yields 30000 ms.
        return profile.normalizedRetryAfterSeconds().coerceAtLeast(1L) * 1000L
    }

    /**
     * Linear backoff: 1 becomes 6, 0 is raised to 1 and then becomes 6, and anything from 295 up
     * gives 300.
     */
    fun nextRetrySeconds(currentSeconds: Long): Long {
        return (currentSeconds.coerceAtLeast(1L) + 5L).coerceAtMost(300L)
    }

    /**
     * Four codes, including DEVICE_DISABLED, count as disabled; a null code matches none of them.
     */
    fun isDeviceDisabledCode(code: String?): Boolean {
        return code in arrayOf(
            "DEVICE_DEACTIVATED",
            "DEVICE_BANNED",
            PROFILE_CODE_DEVICE_DISABLED,
            "DEVICE_STOPPED"
        )
    }
}

/*
 * Enumerates eleven MQTT home states: ready, loading, network and connection errors, device
 * binding or disabled, and profile problems.
 */
package com.syravio.temon_base.model.bean

enum class MqttHomeStatus {
    READY,
    LOADING,
    NETWORK_ERROR,
    MQTT_CONNECTION_ERROR,
    NEW_DEVICE_BINDING,
    DEVICE_DISABLED,
    PROFILE_DELIVERED_MISSING,
    PROFILE_NOT_PROVISIONED,
    PROFILE_SIGN_INVALID,
    PROFILE_SUSPECT_IMEI_CHANGED,
    PROFILE_ERROR
}

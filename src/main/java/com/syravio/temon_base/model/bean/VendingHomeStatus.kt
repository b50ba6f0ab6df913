/*
 * Eleven outcomes: READY, serial, network, MQTT, binding and disabled cases, plus five profile
 * states.
 */
package com.syravio.temon_base.model.bean

/**
 * 统一值顶结果。
 *
 * 网络链路异常与 MQTT 连接失败是两个状态。
 */
enum class VendingHomeStatus {
    READY,
    SERIAL_ERROR,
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

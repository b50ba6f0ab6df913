/*
 * Reduces a readiness snapshot to one home-screen status by a fixed priority: a disabled device
 * first, then any non-ready MQTT status, then a missing device, then a serial error, and READY
 * otherwise. The order matters. With device MISSING and MQTT NETWORK_ERROR, the result is
 * NETWORK_ERROR, because the MQTT check runs before the missing-device check.
 */
package com.syravio.temon_base.component

import com.syravio.temon_base.model.bean.DeviceReadiness
import com.syravio.temon_base.model.bean.MqttHomeStatus
import com.syravio.temon_base.model.bean.SerialReadiness
import com.syravio.temon_base.model.bean.VendingHomeStatus
import com.syravio.temon_base.model.bean.VendingReadinessSnapshot

object VendingHomeStatusResolver {
    @JvmStatic
    fun resolve(snapshot: VendingReadinessSnapshot): VendingHomeStatus {
        if (snapshot.device == DeviceReadiness.DISABLED) {
            return VendingHomeStatus.DEVICE_DISABLED
        }

        // LOADING maps to null just like READY, so an MQTT link that is still loading does not
        // block the later checks.
        mqttStatus(snapshot.mqtt)?.let { return it }

        if (snapshot.device == DeviceReadiness.MISSING) {
            return VendingHomeStatus.NEW_DEVICE_BINDING
        }

        if (snapshot.serial == SerialReadiness.ERROR) {
            return VendingHomeStatus.SERIAL_ERROR
        }

        return VendingHomeStatus.READY
    }

    private fun mqttStatus(status: MqttHomeStatus): VendingHomeStatus? {
        // This when is an expression with no else branch, so each new MqttHomeStatus value needs
        // its own mapping here.
        return when (status) {
            MqttHomeStatus.READY, MqttHomeStatus.LOADING -> null
            MqttHomeStatus.NETWORK_ERROR -> VendingHomeStatus.NETWORK_ERROR
            MqttHomeStatus.MQTT_CONNECTION_ERROR -> VendingHomeStatus.MQTT_CONNECTION_ERROR
            MqttHomeStatus.NEW_DEVICE_BINDING -> VendingHomeStatus.NEW_DEVICE_BINDING
            MqttHomeStatus.DEVICE_DISABLED -> VendingHomeStatus.DEVICE_DISABLED
            MqttHomeStatus.PROFILE_DELIVERED_MISSING ->
                VendingHomeStatus.PROFILE_DELIVERED_MISSING
            MqttHomeStatus.PROFILE_NOT_PROVISIONED ->
                VendingHomeStatus.PROFILE_NOT_PROVISIONED
            MqttHomeStatus.PROFILE_SIGN_INVALID -> VendingHomeStatus.PROFILE_SIGN_INVALID
            MqttHomeStatus.PROFILE_SUSPECT_IMEI_CHANGED ->
                VendingHomeStatus.PROFILE_SUSPECT_IMEI_CHANGED
            MqttHomeStatus.PROFILE_ERROR -> VendingHomeStatus.PROFILE_ERROR
        }
    }
}

/*
 * Reduces network, MQTT profile and connection state to one home-screen status. resolve checks the
 * network first, so a network error hides every profile or connection problem. Only when no local
 * profile exists does it ask statusForMissingProfile to turn the latest profile request result
 * into a status. When that gives null, resolve falls through to the MQTT connection state, the
 * same as when a profile is present.
 */
package com.syravio.temon_base.component

import android.content.Context
import com.syravio.temon_base.helper.util.NetworkUtils
import com.syravio.temon_base.model.bean.MqttConnectProfilePolicy
import com.syravio.temon_base.model.bean.MqttConnectProfileStatus
import com.syravio.temon_base.model.bean.MqttHomeStatus

object MqttHomeStatusResolver {

    /**
     * In the fall-through path, CONNECTING maps to LOADING, connected maps to READY, and anything
     * else maps to MQTT_CONNECTION_ERROR.
     */
    fun resolve(context: Context): MqttHomeStatus {
        if (!NetworkUtils.isNetworkConnected(context)) {
            return MqttHomeStatus.NETWORK_ERROR
        }
        val profile = MqttConnectProfileManager.getLocalProfile()
        if (profile == null) {
            statusForMissingProfile(
                MqttConnectProfileManager.latestProfileStatus(),
                MqttConnectProfileManager.isProfileRequestPending(),
            )?.let { return it }
        }
        return if (MqttManager.getConnectionState() == MqttManager.ConnectionState.CONNECTING) {
            MqttHomeStatus.LOADING
        } else if (MqttManager.isConnected()) {
            MqttHomeStatus.READY
        } else {
            MqttHomeStatus.MQTT_CONNECTION_ERROR
        }
    }

    /**
     * Returns null only when there is no code and no request pending, which leaves the decision to
     * the connection state. Device-disabled codes are checked before the fixed table.
     * REQUEST_TOO_FREQUENT shows LOADING, and any unlisted code gives PROFILE_ERROR.
     */
    fun statusForMissingProfile(
        status: MqttConnectProfileStatus,
        requestPending: Boolean,
    ): MqttHomeStatus? {
        val code = status.code
        if (code.isNullOrEmpty()) {
            return if (requestPending) MqttHomeStatus.LOADING else null
        }
        if (MqttConnectProfilePolicy.isDeviceDisabledCode(code)) {
            return MqttHomeStatus.DEVICE_DISABLED
        }
        return when (code) {
            "PROFILE_ALREADY_DELIVERED" -> MqttHomeStatus.PROFILE_DELIVERED_MISSING
            "DEVICE_NOT_ACTIVE" -> MqttHomeStatus.NEW_DEVICE_BINDING
            "SUSPECT_IMEI_CHANGED" -> MqttHomeStatus.PROFILE_SUSPECT_IMEI_CHANGED
            "SIGN_INVALID" -> MqttHomeStatus.PROFILE_SIGN_INVALID
            "MQTT_CREDENTIAL_NOT_PROVISIONED" -> MqttHomeStatus.PROFILE_NOT_PROVISIONED
            "REQUEST_TOO_FREQUENT" -> MqttHomeStatus.LOADING
            else -> MqttHomeStatus.PROFILE_ERROR
        }
    }
}

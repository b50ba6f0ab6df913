/*
 * Carries one MQTT connection profile: the response code and message, retry timing, delivery
 * state, and the broker address, credentials and topics. Helpers normalize the retry delay,
 * summarize the profile without credentials, and check that it is complete.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class MqttConnectProfileBean  : Serializable {
    var code: String? =null
    var message: String? =null
    var serverTime: Long =0
    var retryAfterSeconds: Long = 60L
    var deliveryState: String? = null
    var credentialVersion: Int = 0

    var authMode: String? =null

    var mqttUrl: String? =null

    var host: String? =null

    var port: Int =0

    var clientId: String? =null

    var username: String? =null

    var password: String? =null

    var passwordType: String? =null

    var pubTopic: String? =null

    var subTopic:String? =null


    fun normalizedRetryAfterSeconds(): Long {
        // Zero or negative delays fall back to 60 seconds, so -5 gives 60; positive values pass
        // through unchanged.
        return retryAfterSeconds.takeIf { it > 0 } ?: 60.toLong()
    }

    fun safeSummary(): String {
        return "code=$code, deliveryState=$deliveryState, version=$credentialVersion, retryAfter=${normalizedRetryAfterSeconds()}s"
    }

    fun hasCompleteProfile(): Boolean {
       // host, port, authMode and passwordType are not checked, and empty strings count as
       // missing.
       return !mqttUrl.isNullOrEmpty()
               && !clientId.isNullOrEmpty()
               && !username.isNullOrEmpty()
               && !password.isNullOrEmpty()
               && !pubTopic.isNullOrEmpty()
               && !subTopic.isNullOrEmpty()
    }
}

/*
 * MQTT message carrying a RemoteBoardExtraConfig, which is null when absent.
 */
package com.syravio.temon_base.model.bean

class BoardExtraConfigCommand : MqttBase() {
    var config: RemoteBoardExtraConfig? = null
}

/*
 * MQTT message whose boardConfig holds a RemoteBoardConfig, or null.
 */
package com.syravio.temon_base.model.bean

class PcbSwitchCommand : MqttBase() {
    var boardConfig: RemoteBoardConfig? = null
}

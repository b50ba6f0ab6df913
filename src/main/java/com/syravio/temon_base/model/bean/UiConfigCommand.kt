/*
 * MqttBase message that carries an optional RemoteUiConfig payload.
 */
package com.syravio.temon_base.model.bean

class UiConfigCommand : MqttBase() {
    var config: RemoteUiConfig? = null
}

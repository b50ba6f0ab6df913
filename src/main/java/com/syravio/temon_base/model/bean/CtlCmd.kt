/*
 * MqttBase message carrying an operation type and an optional device-log configuration.
 */
package com.syravio.temon_base.model.bean

class CtlCmd : MqttBase() {
	var opType: String? = null

	var config: DeviceLogCommandConfig? = null
}

package com.syravio.temon_base.model.bean

/**
 * Every field is nullable with no default, so readers must handle each one being absent.
 */
class EmaintCommand : MqttBase() {
    var seconds: Long? = null
    var message: String? = null
    var status: Int? = null
}

/*
 * Plain holder of MQTT connection settings; every field is a nullable string, port included.
 */
package com.syravio.temon_base.model.bean

class SET_MQTT {
    var host: String? = null
    var port: String? = null
    var sn: String? = null
    var username: String? = null
    var password: String? = null
    var topic: String? = null
    var clientID: String? = null
    var mType: String? = null
}

/*
 * The three device-log categories: normal, network and serial.
 */
package com.syravio.temon_base.model.bean

enum class DeviceLogCategory {
    NORMAL,
    NETWORK,
    SERIAL,
}

/*
 * Holds three port settings; only mainSerial starts enabled, at 9600 baud, while liftSerial has no
 * port address.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

import unnamed.SystemConfig

class SerialInfo : Serializable {
    var mainSerial: Serial = Serial(true, "主板", SystemConfig.primaryPort, 9600)
    var liftSerial: Serial = Serial(false, "升降板", null, 0)
    var tempSerial:Serial = Serial(
        false,
        "温控板",
        SystemConfig.secondaryPort,
        0
    )
}

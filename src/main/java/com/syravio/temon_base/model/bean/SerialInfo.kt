package com.syravio.temon_base.model.bean

import java.io.Serializable

import unnamed.SystemConfig

/**
 * tempSerial starts unused with baud rate 0, its port read from SystemConfig.secondaryPort.
 */
class SerialInfo : Serializable {
    var tempSerial:Serial = Serial(
        false,
        "温控板",
        SystemConfig.secondaryPort,
        0
    )
}

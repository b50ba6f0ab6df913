// Stand-in for the vendor serial library com.temon.serial (not served): thrown by EasySerial.send.
package com.temon.serial.core

class SerialException(
    val error: SerialError,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)

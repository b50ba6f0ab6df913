// Stand-in for the vendor serial library com.temon.serial (not served): the kinds of serial failure
// reported to EasySerial.OnErrorListener.
package com.temon.serial.core

enum class SerialError {
    OPEN_FAILED,
    READ_FAILED,
    WRITE_FAILED,
    NOT_OPEN,
}

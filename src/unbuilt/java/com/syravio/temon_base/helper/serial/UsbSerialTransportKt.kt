package com.syravio.temon_base.helper.serial

import unnamed.Logger2

private fun serialLog(tag: String, msg: String) {
    Logger2.d("[SERIAL][$tag]", msg)
}

/**
 * Bytes print as uppercase hex, e.g. 0x0A, 0xFF gives "0AFF". Empty data logs nothing, and trace
 * capture failures are swallowed.
 */
private fun serialDataLog(tag: String, msg: String, data: ByteArray) {
    if (data.isEmpty()) return
    val hex = data.joinToString(separator = "") { b -> "%02X".format(b.toInt() and 0xFF) }
    serialLog(tag, "$msg $hex")
    runCatching {
        DeviceSerialLogRecorder.captureVendTrace(msg, tag, hex)
    }
}

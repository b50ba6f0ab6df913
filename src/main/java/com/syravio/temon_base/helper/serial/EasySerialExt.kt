/*
 * Sends a hex string to a serial port after HexCodec decodes it, logging serial failures and
 * rejected hex instead of throwing; other exception types still propagate.
 */
package com.syravio.temon_base.helper.serial

import com.temon.serial.codec.HexCodec
import com.temon.serial.core.SerialException
import com.temon.serial.easy.EasySerial
import unnamed.InsightLogger

/**
 * 发送 16进制字符串数据
 */
fun sendHex(com: String?, hexData: String) {
    try {
        EasySerial.send(com, HexCodec.decode(hexData))
    } catch (e: SerialException) {
        InsightLogger.error("[SERIAL][${com ?: "UNKNOWN"}]", "sendHex failed: ${e.message}", e)
    } catch (e: IllegalArgumentException) {
        InsightLogger.error("[SERIAL][${com ?: "UNKNOWN"}]", "sendHex failed: invalid hex data", e)
    }
}

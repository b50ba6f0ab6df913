/*
 * Receives a vend's outcome as a success flag, code, status and message.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd

fun interface FujiStdVendCallback {
    fun onResult(success: Boolean, code: Int, status: Int, message: String)
}

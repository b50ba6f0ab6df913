/*
 * Abstracts the SDK: availability, starting a vend with a result callback, and cancelling it.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd

internal interface FujiStdSdkAdapter {
    val isAvailable: Boolean
    val unavailableReason: String?

    fun vend(channel: Int, payType: Int, timeoutMs: Long, callback: FujiStdVendCallback): Boolean

    fun cancel()
}

/*
 * Decides whether an SDK vend callback belongs to the command's channel, by exact channel
 * equality.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd

internal object FujiStdCallbackFilter {
    fun matchesVendCommand(expectedChannel: Int, callbackChannel: Int): Boolean =
        expectedChannel == callbackChannel
}

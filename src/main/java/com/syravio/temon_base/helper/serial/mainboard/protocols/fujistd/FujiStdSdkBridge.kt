/*
 * Holds the process-wide SDK adapter; @Volatile makes any replacement visible across threads.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd

object FujiStdSdkBridge {
    @Volatile
    internal var adapter: FujiStdSdkAdapter = MissingFujiStdSdkAdapter
}

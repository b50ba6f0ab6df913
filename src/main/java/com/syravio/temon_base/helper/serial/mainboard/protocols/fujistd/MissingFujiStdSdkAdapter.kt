/*
 * Default adapter that always reports unavailable, refuses every vend by returning false, and
 * ignores cancel.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd

object MissingFujiStdSdkAdapter : FujiStdSdkAdapter {
    override val isAvailable: Boolean = false

    private const val SDK_ENTRY_CLASS = "com.fujielectric.fhs.fujivmcommsdk.f.a"
    private val sdkClassAvailable: Boolean
        get() = runCatching {
            Class.forName(SDK_ENTRY_CLASS)
            true
        }.getOrDefault(false)

    override val unavailableReason: String
        get() = if (sdkClassAvailable) {
            "fujivmcommsdk adapter not configured"
        } else {
            "missing fujivmcommsdk classes"
        }

    override fun vend(
        channel: Int,
        payType: Int,
        timeoutMs: Long,
        callback: FujiStdVendCallback
    ): Boolean = false

    override fun cancel() = Unit
}

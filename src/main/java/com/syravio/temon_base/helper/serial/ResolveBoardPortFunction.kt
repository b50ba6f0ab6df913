/*
 * Adapts a COMHelper instance into a PortRole-to-String? function by passing each call to its
 * resolveBoardPort.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_base.helper.serial.mainboard.core.PortRole

internal class ResolveBoardPortFunction(
    private val receiver: COMHelper
) : (PortRole) -> String? {
    override fun invoke(port: PortRole): String? = receiver.resolveBoardPort(port)
}

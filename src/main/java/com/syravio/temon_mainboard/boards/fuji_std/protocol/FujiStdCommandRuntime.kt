/*
 * Binds FujiCommandRuntime to a FujiStdProtocol by default and gives it its own tag.
 */
package com.syravio.temon_mainboard.boards.fuji_std.protocol

import com.syravio.temon_mainboard.boards.fuji.protocol.FujiCommandRuntime

internal class FujiStdCommandRuntime(
    protocol: FujiStdProtocol = FujiStdProtocol()
) : FujiCommandRuntime(
    protocol = protocol,
    tag = "FujiStdCommandRuntime"
)

/*
 * Fixes the shared FujiProtocol to the STANDARD variant and adds no behaviour of its own.
 */
package com.syravio.temon_mainboard.boards.fuji_std.protocol

import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocol
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant

internal class FujiStdProtocol : FujiProtocol(FujiProtocolVariant.STANDARD)

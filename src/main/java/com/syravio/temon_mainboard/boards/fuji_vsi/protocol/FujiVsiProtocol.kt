/*
 * Binds the shared FujiProtocol to the VSI variant; FujiVsiCommandRuntime creates one by default.
 */
package com.syravio.temon_mainboard.boards.fuji_vsi.protocol

import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocol
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant

@Suppress("unused")
internal class FujiVsiProtocol : FujiProtocol(FujiProtocolVariant.VSI)

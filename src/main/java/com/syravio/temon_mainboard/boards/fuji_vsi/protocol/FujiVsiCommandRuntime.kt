/*
 * Runs Fuji commands for the VSI variant by handing FujiCommandRuntime a VSI protocol and a fixed
 * name.
 */
package com.syravio.temon_mainboard.boards.fuji_vsi.protocol

import com.syravio.temon_mainboard.boards.fuji.protocol.FujiCommandRuntime

@Suppress("unused")
internal class FujiVsiCommandRuntime(protocol: FujiVsiProtocol = FujiVsiProtocol()) :
    FujiCommandRuntime(protocol, "FujiVsiCommandRuntime")

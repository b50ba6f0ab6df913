/*
 * Registers the Chuanyi board as a profile: its baud rate, protocol and command-runtime factories,
 * a single-board channel mapping and its hardware traits. It adds a codebook that maps vend result
 * codes to error codes. The profile is validated before the definition is built from it.
 */
package com.syravio.temon_mainboard.boards.chuanyi

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.chuanyi.protocol.ChuanyiCommandRuntime
import com.syravio.temon_mainboard.boards.chuanyi.protocol.ChuanyiProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

internal object ChuanyiDefinition {
    /**
     * Built once, when the object is first used. The 255-channel limit matches the 1..255 range
     * that ChuanyiCommandBuilder accepts for query and vend.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "chuanyi",
            name = "GZRY(CY)",
            defaultBaudRate = 9_600,
            capabilities = BoardCapabilities(),
            protocolFactory = { ChuanyiProtocol() },
            mapping = ChannelMappingPolicy.singleBoard(
                maxChannels = 255,
                notes = "单字节货道号，范围1-255",
            ),
            vendPolicy = BoardVendFlowPolicy(),
            traits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.POLL_DRIVEN,
            ),
            runtimeFactory = { ChuanyiCommandRuntime() },
        ),
        vendCodebook = run {
            // Only code 1 counts as success, and no code marks a vend as still running; codes 256
            // to 258 lie above the one-byte range 0 to 255.
            vendCodebook(
                0x02 to VendErrorCode.BOARD_REPORTED_FAILURE,
                0x03 to VendErrorCode.DROP_NOT_DETECTED,
                256 to VendErrorCode.NO_ACK,
                257 to VendErrorCode.RESULT_TIMEOUT,
                258 to VendErrorCode.SEND_FAILED,
                successCodes = setOf(1),
                runningCodes = emptySet(),
            )
        },
    )
}

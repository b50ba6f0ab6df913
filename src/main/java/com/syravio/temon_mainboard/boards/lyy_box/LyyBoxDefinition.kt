/*
 * Registers the board as one BoardDefinition built from a validated profile. The profile sets the
 * board id, a default baud rate of 57600, a new LyyBoxProtocol for each factory call, a
 * single-board channel mapping and a vend codebook. The codebook and a LyyBoxVendResultStrategy
 * factory turn vend replies into results.
 */
package com.syravio.temon_mainboard.boards.lyy_box

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.boards.lyy_box.protocol.LyyBoxProtocol

object LyyBoxDefinition {
    /**
     * The 20 channels match LyyBoxFrameCodec.MAX_CHANNEL (4 columns × 5 layers). The codebook
     * marks 1 as success, maps 0 to BOARD_REPORTED_FAILURE and has no running codes.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "lyy_box",
            name = "LYY",
            defaultBaudRate = 57600,
            capabilities = BoardCapabilities(false, false),
            protocolFactory = { LyyBoxProtocol() },
            validation = BoardValidation.hardwareValidated("按乐摇摇盲盒 APK 的 FC 55 帧还原，已真机验证"),
            mapping = ChannelMappingPolicy.singleBoard(20, "固定 4 列 × 5 层，业务货道 1..20"),
            vendPolicy = BoardVendFlowPolicy(false, 15, 0),
        ),
        vendCodebook = vendCodebook(
            (0 to VendErrorCode.BOARD_REPORTED_FAILURE),
            successCodes = setOf(1),
            runningCodes = emptySet(),
        ),
        vendResultStrategyFactory = ::LyyBoxVendResultStrategy,
    )
}

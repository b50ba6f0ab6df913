package com.syravio.temon_mainboard.boards.ys_tcn_190828

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.ys_tcn_190828.protocol.YS190828Protocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BusinessPollingCommandRuntime
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

object YsTcn190828Definition {
    /**
     * Status reads are off and the board is driven by polling. Channels 1..255 match the range
     * openChannel accepts. No board code (0..255) counts as success, because success is decided by
     * the detection flag in the strategy; the codebook needs one success code, so it holds -1,
     * which no frame carries. Code 3 maps to a disconnected motor.
     */
    private const val NO_SUCCESS_CODE = -1

    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "ys_tcn_190828",
            name = "TCN190828",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { YS190828Protocol() },
            mapping = ChannelMappingPolicy.singleBoard(255),
            traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            runtimeFactory = { BusinessPollingCommandRuntime() }
        ),
        vendCodebook = vendCodebook(
            3 to VendErrorCode.MOTOR_DISCONNECTED,
            successCodes = setOf(NO_SUCCESS_CODE),
            runningCodes = emptySet()
        ),
        vendResultStrategyFactory = ::YsTcn190828VendResultStrategy
    )
}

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
     * openChannel accepts. Success codes are empty because success is decided by the detection
     * flag in the strategy; code 3 maps to a disconnected motor.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            profileId = "ys_tcn_190828",
            vendor = "TCN190828",
            baudRate = 9600,
            features = BoardCapabilities(
                status = false
            ),
            protocolFactory = { YS190828Protocol() },
            channelPolicy = ChannelMappingPolicy.singleBoard(255),
            traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            runtimeFactory = { BusinessPollingCommandRuntime() }
        ),
        vendCodebook = vendCodebook(
            3 to VendErrorCode.MOTOR_DISCONNECTED,
            successCodes = emptySet()
        ),
        vendResultFactory = ::YsTcn190828VendResultStrategy
    )
}

/*
 * Builds the board definition for the step-motor controller by combining three parts: a validated
 * profile, a vend error codebook and a factory for the result strategy. The profile sets 9600 baud
 * and a single board of up to 255 channels. It marks the hardware as poll-driven with no onboard
 * temperature, and its factories create a new StepMotorProtocol and BusinessPollingCommandRuntime.
 */
package com.syravio.temon_mainboard.boards.step_motor

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.step_motor.protocol.StepMotorProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.BusinessPollingCommandRuntime
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

object StepMotorDefinition {
    /**
     * The 7-second vend result timeout matches the 7000 ms timeout in StepMotorProtocol's vend
     * plan. Board failure codes 1 to 5 map to VendErrorCode values. runningCodes is empty, so no
     * protocol code counts as running; RUNNING comes only from the state-code check in
     * StepMotorVendResultStrategy.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "step_motor",
            name = "BJDJ",
            defaultBaudRate = 9600,
            mapping = ChannelMappingPolicy.singleBoard(maxChannels = 255),
            vendPolicy = BoardVendFlowPolicy(
                vendResultTimeoutSeconds = 7,
            ),
            traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            capabilities = BoardCapabilities(
                onboardTemp = false,
            ),
            protocolFactory = { StepMotorProtocol() },
            runtimeFactory = { BusinessPollingCommandRuntime() },
        ),
        vendCodebook = vendCodebook(
            1 to VendErrorCode.MOTOR_OVERCURRENT,
            2 to VendErrorCode.MOTOR_UNDERCURRENT,
            3 to VendErrorCode.MOTOR_TIMEOUT,
            4 to VendErrorCode.BOARD_REPORTED_FAILURE,
            5 to VendErrorCode.LOCK_NOT_OPEN,
            runningCodes = emptySet(),
        ),
        vendResultStrategyFactory = ::StepMotorVendResultStrategy,
    )
}

/*
 * Registers the M109 board by building a validated profile and passing it to definitionFromProfile
 * together with an error codebook and a strategy factory. The protocol and the result strategy
 * come from lambdas, so each call makes a new M109Protocol or M109VendResultStrategy. The
 * address-prefix mapping allows up to 8 boards, which fits the board addresses 1 to 8 that
 * M109CommandBuilder accepts.
 */
package com.syravio.temon_mainboard.boards.m109

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.m109.protocol.M109Protocol
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightTypeMode

/**
 * M109 母板厂商定义：协议 + 词典 + 额外配置能力声明。
 */
internal object M109Definition {

    /**
     * Board error codes 1 to 5 map to motor, light self-test and lock failures, and no code counts
     * as still running. The strategy factory gets the profile id and this codebook, so
     * M109VendResultStrategy normalizes against these same entries.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "m109",
            name = "M109",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(
                switchOutput = true,
                lightControl = true
            ),
            protocolFactory = { M109Protocol() },
            extraConfig = BoardExtraConfigSpec.activeRelayThermostat(3, false),
            mapping = ChannelMappingPolicy.addressPrefix(maxBoards = 8),
            commandOptions = BoardHardwareOptions(
                true,
                true,
                false,
                false,
                false,
                false,
                lightTypeMode = LightTypeMode.LIGHT_WORK_MODE
            )
        ),
        vendCodebook = vendCodebook(
            1 to VendErrorCode.MOTOR_OVERCURRENT,
            2 to VendErrorCode.MOTOR_UNDERCURRENT,
            3 to VendErrorCode.MOTOR_TIMEOUT,
            4 to VendErrorCode.LIGHT_SELF_TEST_FAILED,
            5 to VendErrorCode.LOCK_NOT_OPEN,
            runningCodes = emptySet()
        ),
        vendResultStrategyFactory = { profileId, codebook ->
            M109VendResultStrategy(profileId, codebook)
        }
    )
}

package com.syravio.temon_mainboard.boards.yunge_yh

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.yunge_yh.protocol.YungeYhCommandBuilder
import com.syravio.temon_mainboard.boards.yunge_yh.protocol.YungeYhCommandRuntime
import com.syravio.temon_mainboard.boards.yunge_yh.protocol.YungeYhProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

/**
 * Yunge YH: one board, channels 1..80, device door (BASIC_CONTROL shows YungeYhBasicControlFragment).
 * The runtime reports every failure with its own VendFailure; the codebook lists the same codes.
 */
object YungeYhDefinition {
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = YungeYhProtocol.DRIVER_ID,
            name = "云格YH",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { YungeYhProtocol() },
            mapping = ChannelMappingPolicy.singleBoard(YungeYhCommandBuilder.CHANNELS.last, "单板，货道1-80"),
            runtimeFactory = { protocol -> YungeYhCommandRuntime(protocol as YungeYhProtocol) },
            validation = BoardValidation.protocolRecovered("帧与寄存器由调用方推断，真实机器自行验证"),
        ),
        vendCodebook = vendCodebook(
            YungeYhCommandRuntime.NO_ACK_CODE to VendErrorCode.NO_ACK,
            YungeYhCommandRuntime.TIMEOUT_CODE to VendErrorCode.RESULT_TIMEOUT,
            YungeYhCommandRuntime.SEND_FAILED_CODE to VendErrorCode.SEND_FAILED,
            YungeYhCommandRuntime.DROP_CODE to VendErrorCode.DROP_NOT_DETECTED,
            YungeYhCommandRuntime.MOTOR_FAIL_CODE to VendErrorCode.BOARD_REPORTED_FAILURE,
            YungeYhCommandRuntime.ORDER_MISMATCH_CODE to VendErrorCode.BOARD_REPORTED_FAILURE,
            runningCodes = emptySet(),
        ),
    )
}

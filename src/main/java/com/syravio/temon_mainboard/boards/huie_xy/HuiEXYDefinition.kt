/*
 * Builds the board definition for the huie_xy board by passing a validated profile to
 * definitionFromProfile, along with serial settings and vend-result codes. The profile creates a
 * new HuiEXYProtocol and HuiEXYCommandRuntime through its factories, maps channels to a single
 * board with 255, and waits 60 seconds for vend results.
 */
package com.syravio.temon_mainboard.boards.huie_xy

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.huie_xy.protocol.HuiEXYCommandRuntime
import com.syravio.temon_mainboard.boards.huie_xy.protocol.HuiEXYProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

/**
 * Kotlin builds this object's single shared definition when the object is first accessed.
 */
object HuiEXYDefinition {
    /**
     * The serial lambda copies the driver, name, port and encryption flag from the given serial
     * config, ignores its second argument and always sets the baud rate to 9600. The codebook
     * treats status 2 as success and status 1 as still running.
     */
    val value: BoardDefinition = definitionFromProfile(profile = validatedProfile(
        id = "huie_xy",
        name = "TXZZ-XY",
        defaultBaudRate = 9600,
        capabilities = BoardCapabilities(),
        protocolFactory = {
            HuiEXYProtocol()
        },
        mapping = ChannelMappingPolicy.singleBoard(255),
        vendPolicy = BoardVendFlowPolicy(
            vendResultTimeoutSeconds = 60,
        ),
        runtimeFactory = {
            HuiEXYCommandRuntime()
        },
        validation = BoardValidation.protocolRecovered("天选之子 APK 静态还原，等待 TXZZ-XY 真机验证"),
    ),
        serialSettings = { serial, _ ->
            HuiEXYSerialSettings(
                driverId = serial.driverId,
                displayName = serial.displayName,
                port = serial.port,
                baudRate = 9600,
                encrypted = serial.encrypted,
            )
        },
        // 3 = board-reported failure; 2 and 1 are the board's other status codes
        vendCodebook = vendCodebook(
            3 to VendErrorCode.BOARD_REPORTED_FAILURE,
            successCodes = setOf(2),
            runningCodes = setOf(1),
        ),
    )
}

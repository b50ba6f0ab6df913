package com.syravio.temon_mainboard.boards.m101j

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.runModeSettings
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.m101j.protocol.M101JProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

/**
 * Builds the M101J definition once. protocolFactory creates a new M101JProtocol on each call, and
 * the vend strategy receives the board id and codebook built here.
 */
object M101jDefinition {
    /**
     * The run-mode settings cover the 3 board groups of the channel mapping; an option's index is the
     * run-mode value sent, so inserting or reordering entries changes what is sent. Only result codes 1 to 5 have an error mapping, and no
     * extra status codes are registered. The hardware options are positional booleans, so keep
     * their order when editing.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "m101j",
            name = "M101J",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(
                onboardTemp = false,
                lightControl = true
            ),
            protocolFactory = { M101JProtocol() },
            extraConfig = BoardExtraConfigSpec.activeRelayThermostat(3, false),
            mapping = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3
            ),
            traits = setOf(
                BoardHardwareTrait.RUN_MODE_AWARE,
                BoardHardwareTrait.REVERSE_WIRING_AWARE,
                BoardHardwareTrait.EXTENSION_BOARD_CAPABLE
            ),
            commandOptions = BoardHardwareOptions(false, false, true, true, true, true)
        ),
        settings = runModeSettings(
            groupCount = 3,
            labels = listOf(
                "三线电机",
                "三线电机+掉货检测",
                "两线电机",
                "两线电机+掉货检测",
                "电磁锁",
                "40电机混合柜+三线电机",
                "40电机混合柜+三线电机+掉货检测",
                "60电机混合柜+两线电机",
                "60电机混合柜+两线电机+掉货检测",
                "60电机混合柜+三线电机",
                "60电机混合柜+三线电机+掉货检测"
            )
        ),
        vendCodebook = vendCodebook(
            1 to VendErrorCode.MOTOR_OVERCURRENT,
            2 to VendErrorCode.MOTOR_DISCONNECTED,
            3 to VendErrorCode.MOTOR_TIMEOUT,
            4 to VendErrorCode.LIGHT_SELF_TEST_FAILED,
            5 to VendErrorCode.LOCK_NOT_OPEN,
            runningCodes = emptySet()
        ),
        vendResultStrategyFactory = { logicalBoardId, vendCodebook ->
            M101jVendResultStrategy(logicalBoardId, vendCodebook)
        }
    )
}

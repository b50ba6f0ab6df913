/*
 * Declares the DW105 board as one shared definition built from a validated profile, run-mode
 * settings, a vend codebook and a result strategy factory. The profile selects Dw105Protocol at
 * 9600 baud. It enables onboard temperature configuration for cabinet addresses up to 3, with
 * board light settings. It uses multi-address channel mapping with arguments 100 and 3. Its
 * runtime factory creates a new BusinessPollingCommandRuntime on each call.
 */
package com.syravio.temon_mainboard.boards.dw105

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.runModeSettings
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.BusinessPollingCommandRuntime
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec
import com.syravio.temon_mainboard.boards.dw105.protocol.Dw105Protocol

/**
 * runModeSettings receives 3 and twelve mode labels, which combine motor types, electromagnetic
 * locks, push-rod aisles and drop detection. The codebook lists no running codes, so
 * Dw105VendResultStrategy reports RUNNING from state code 5 and not from a protocol code.
 * ::Dw105VendResultStrategy matches the factory through its constructor, which takes a profile id
 * and a codebook.
 */
internal object Dw105Definition {
    /**
     * A vend timeout and buffer of 0 leave the wait to the vend plan's own time. Board codes 2, 3 and 4 map
     * to the listed errors, other failure codes have no mapping. A code
     * that maps to nothing is still reported as a failure by Dw105VendResultStrategy.
     */
    val value: BoardDefinition = definitionFromProfile(
        validatedProfile(
            id = "dw105",
            name = "DW105",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(
                onboardTempConfig = true,
            ),
            protocolFactory = { Dw105Protocol() },
            extraConfig = BoardExtraConfigSpec.onboardTempConfig(maxCabinetAddress = 3, light = LightSettingSpec.BOARD_LIGHT_CONFIG),
            mapping = ChannelMappingPolicy.multiAddress(100, 3),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 0, runtimeCompletionBufferSeconds = 0),
            commandOptions = BoardHardwareOptions(false, false, false, true, false, true),
            runtimeFactory = { BusinessPollingCommandRuntime() }
        ),
        runModeSettings(
            3,
            listOf(
                "60电机40电磁锁+三线电机",
                "60电机40电磁锁+三线电机+掉货检测",
                "60电机40电磁锁+两线电机",
                "60电机40电磁锁+两线电机+掉货检测",
                "40电机混合柜+三线电机",
                "40电机混合柜+三线电机+掉货检测",
                "40电机混合柜+两线电机",
                "40电机混合柜+两线电机+掉货检测",
                "电磁锁",
                "电磁锁+掉货检测",
                "推杆货道",
                "推杆货道+掉货检测"
            )
        ),
        vendCodebook = vendCodebook(
            2 to VendErrorCode.MOTOR_UNDERCURRENT,
            3 to VendErrorCode.MOTOR_TIMEOUT,
            4 to VendErrorCode.LIGHT_SELF_TEST_FAILED,
            runningCodes = emptySet()
        ),
        vendResultStrategyFactory = ::Dw105VendResultStrategy
    )
}

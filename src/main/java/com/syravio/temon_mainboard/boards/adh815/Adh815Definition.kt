package com.syravio.temon_mainboard.boards.adh815

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815Protocol
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec

/**
 * ADH815 板型声明聚合入口。
 */
object Adh815Definition {
    /**
     * The profile arguments are positional, so their order must follow validatedProfile's
     * parameters. The default baud rate 38400 also leads the selectable list. Restart,
     * mainboard temperature and the board light are declared supported.
     */
    val value: BoardDefinition = definitionFromProfile(
        validatedProfile(
            "adh815",
            "ADH815",
            38400,
            BoardCapabilities(
                restart = true,
                onboardTemp = true,
                onboardTempConfig = true,
                lightControl = true,
            ),
            { Adh815Protocol() },
            listOf(38400, 9600, 19200, 115200),
            BoardExtraConfigSpec.onboardTempConfig(3, LightSettingSpec.BOARD_LIGHT_CONFIG),
            ChannelMappingPolicy.multiAddress(100, 3),
            BoardVendFlowPolicy(vendResultTimeoutSeconds = 15),
            setOf(BoardHardwareTrait.ADH815_CONFIG_AWARE),
            BoardHardwareOptions(
                false,
                false,
                false,
                false,
                false,
                true,
            ),
        ),
        editorProvider = ExtensionEditorProvider("adh_onboard_environment"),
        workflow = { Adh815Workflow() },
        vendCodebook = adh815MotorCodebook(),
        vendResultStrategyFactory = ::Adh815VendResultStrategy,
    )
}

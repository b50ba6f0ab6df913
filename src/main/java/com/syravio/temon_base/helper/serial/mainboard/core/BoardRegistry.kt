/*
 * Keeps one fixed catalog of serial mainboard profiles and answers lookups into it by profile id.
 * Each profile bundles a default baud rate, capability flags, a channel-mapping policy, optional
 * vend timing and config specs, hardware traits, and factories. One factory builds a protocol from
 * the Serial, which may be null; some profiles also have one that builds a command runtime from
 * that protocol. The derived lists and the id map are computed once from allProfiles when the
 * object initializes. get returns any known profile, while the serial and remote lookups return a
 * profile only when it passes isProductionReady.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_base.helper.serial.mainboard.protocols.adh815.Adh815Protocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.adh815.Adh815WrappedProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.adh815.Sk918Protocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.adh815.Sk918Sk808CommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.protocols.adh815.Sk918Sk808Protocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.dida.DidaProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.dw105.Dw105CommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.protocols.dw105.Dw105Protocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchCommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd.FujiStdCommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd.FujiStdProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.fujivsi.FujiVsiCommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.protocols.fujivsi.FujiVsiProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.lerkefuji.LerkeFujiCommandRuntime
import com.syravio.temon_base.helper.serial.mainboard.protocols.lerkefuji.LerkeFujiProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.m101j.M101JProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.m109.M109Protocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.s102.M102CrcMode
import com.syravio.temon_base.helper.serial.mainboard.protocols.s102.S102Protocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.s427.S427Protocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.stepmotor.StepMotorProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.tcn.TcnGreenSpringProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.yl.YlProtocol
import com.syravio.temon_base.helper.serial.mainboard.protocols.ys.YS190828Protocol
import com.syravio.temon_base.model.bean.Serial

/**
 * Properties of this object are initialized top to bottom on first access, so every plain val that
 * a later initializer reads must stay declared above it. ADH_PORT_CONTROLLER_BAUD_RATES feeds
 * allProfiles, and allProfiles and SELECTABLE_PROFILE_ORDER feed the derived lists and the id map.
 * Moving one below its user would leave it null while the later value is built. The const ids and
 * timeouts are compile-time constants and do not depend on this order.
 */
object BoardRegistry {
    /**
     * Each PROFILE_ constant is the id of exactly one entry in allProfiles and is the key get
     * matches after trimming. Matching is exact and case-sensitive, so " s427 " finds this profile
     * but "S427" does not.
     */
    const val PROFILE_S427 = "s427"
    /**
     * Shown to users as "M102". Its protocolFactory is the only one in the catalog that reads the
     * Serial argument: it picks the salted CRC mode only when isM102Encryption is true, and the
     * plain mode when it is false or the serial is null.
     */
    const val PROFILE_S102 = "s102"
    /**
     * The only profile using addressPrefix channel mapping, and the only one allowing up to 8
     * boards.
     */
    const val PROFILE_M109 = "m109"
    /**
     * The only profile whose traits include EXTENSION_BOARD_CAPABLE. It shares the 100-per-board,
     * 3-board mapping with s102 but carries RUN_MODE_AWARE where s102 has M102_CONFIG_AWARE.
     */
    const val PROFILE_M101J = "m101j"
    /**
     * The "adh815" and "adh815_wrapped" entries share the ADH baud list, the 100 by 3 bank
     * mapping, the 15 second vend timeout and ADH815_CONFIG_AWARE. They differ in protocol class,
     * display name, note texts and the extra WRAPPED_FRAME trait on the wrapped one.
     */
    const val PROFILE_ADH815 = "adh815"
    const val PROFILE_ADH815_WRAPPED = "adh815_wrapped"
    /**
     * Sets both vendResultTimeoutSeconds and runtimeCompletionBufferSeconds to 0. Its
     * runtimeFactory ignores the protocol it is given.
     */
    const val PROFILE_DW105 = "dw105"
    const val PROFILE_SK918 = "sk918"
    /**
     * The only ADH-family profile with a runtimeFactory. It reuses SK918's baud list, mapping and
     * timeout, and adds the ENCRYPTED_PROTOCOL and HANDSHAKE_DRIVEN traits to RUN_MODE_AWARE.
     */
    const val PROFILE_SK918_SK808 = "sk918_sk808"
    /**
     * Its 7 second vend timeout is the shortest nonzero one in the catalog. It uses the shared
     * BusinessPollingCommandRuntime.
     */
    const val PROFILE_STEP_MOTOR = "step_motor"
    /**
     * The runtime is built from the protocol's sessionState, so the two objects share that state.
     * The runtimeFactory casts with as, which throws ClassCastException unless it receives the
     * EasyTouchProtocol made by this profile's own protocolFactory.
     */
    const val PROFILE_EASY_TOUCH = "easy_touch"
    /**
     * TCN and YL are the only profiles with receivePortRoles. Each lists MAIN, SECONDARY and
     * TERTIARY, one role per bank of its multiPortBank policy: 3 banks of 80 channels (240 in all)
     * for TCN and 3 banks of 60 (180) for YL.
     */
    const val PROFILE_TCN_GREEN_SPRING = "tcn_green_spring"
    const val PROFILE_YL = "yl"
    /**
     * The only profile using trackOrLock mapping. Its 115200 default baud is shared only with
     * Lerke Fuji.
     */
    const val PROFILE_DIDA = "dida"
    const val PROFILE_FUJI_VSI = "fuji_vsi"
    /**
     * Its runtimeFactory casts with as?, so a protocol of any other type yields a runtime
     * constructed with null instead of an exception.
     */
    const val PROFILE_LERKE_FUJI = "lerke_fuji"
    /**
     * One of four singleBoard profiles with maxChannels 255, alongside Fuji VSI, Lerke Fuji and
     * StepMotor. Like TCN, YL, Dida and StepMotor, it builds a BusinessPollingCommandRuntime.
     */
    const val PROFILE_YS_TCN_190828 = "ys_tcn_190828"
    /**
     * The only profile built with sdkRequired, and the only one setting selectable = false and
     * remoteSwitchable = false. get can still return it, but isProductionReady rejects it, so
     * selectableProfiles, profileForSerial and profileForRemoteProfileId all leave it out.
     */
    const val PROFILE_FUJI_STD = "fuji_std"

    /**
     * Used as the vend result timeout by five profiles: S427 (as the second positional argument of
     * BoardVendFlowPolicy), ADH815, ADH815 wrapped, SK918 and SK918/SK808. Changing it changes all
     * five at once.
     */
    private const val ADH825_DRIVER_VEND_TIMEOUT_SECONDS = 15
    /**
     * Only EasyTouch uses this 10 second timeout, paired with runtimeCompletionBufferSeconds = 0.
     * Other profiles that set a timeout pass literals: 30 for Fuji VSI, 8 for Dida and Lerke Fuji,
     * 7 for StepMotor and 0 for DW105.
     */
    private const val EASY_TOUCH_VEND_TIMEOUT_SECONDS = 10

    /**
     * Offered as configurableBaudRates by the four ADH-family profiles (ADH815, ADH815 wrapped,
     * SK918 and SK918/SK808). Their defaultBaudRate of 38400 is the first entry, and no other
     * profile here sets configurableBaudRates. This plain val must stay above allProfiles, which
     * reads it during initialization.
     */
    private val ADH_PORT_CONTROLLER_BAUD_RATES = listOf(38400, 9600, 19200, 115200)

    /**
     * Registry order matters twice: it breaks ties for profiles missing from
     * SELECTABLE_PROFILE_ORDER, and hardwareValidationProfiles keeps it as is. Every factory
     * lambda calls a constructor, so each call builds a new protocol or runtime rather than
     * sharing one per profile. Arguments a profile omits, such as vendFlowPolicy on M109 or
     * runtimeFactory on ADH815, fall back to BoardProfile's own defaults. Channel counts follow
     * from the policy arguments: multiAddress with 100 per board and 3 boards covers 300 channels,
     * and EasyTouch's 48 by 6 covers 288.
     */
    val allProfiles: List<BoardProfile> = listOf(
        BoardProfile(
            id = PROFILE_S102,
            displayName = "M102",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "TemonBase M102C1 profile aligned with ADH825 APK M102 command model; CRC salt is controlled by m102Encrypted"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = true,
                onboardTempConfig = true,
                pickupLock = true,
                lightControl = true,
                restart = false
            ),
            extraConfigSpec = BoardExtraConfigSpec.activeRelayThermostat(
                maxCabinetAddress = 3
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3,
                notes = "M102C1 uses sequential aisle numbers and APK M102 vend data; optional CRC salt is configured on the main serial"
            ),
            hardwareTraits = setOf(
                BoardHardwareTrait.M102_CONFIG_AWARE,
                BoardHardwareTrait.REVERSE_WIRING_AWARE
            ),
            protocolFactory = { serial ->
                S102Protocol(
                    if (serial?.isM102Encryption == true) M102CrcMode.SALTED else M102CrcMode.PLAIN
                )
            }
        ),
        BoardProfile(
            id = PROFILE_S427,
            displayName = "MQ_427",
            defaultBaudRate = 19200,
            validation = hardwareValidated(
                "Existing TemonBase production profile with real-business vend and remote-switch coverage"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = false,
                restart = true
            ),
            vendFlowPolicy = BoardVendFlowPolicy(true, ADH825_DRIVER_VEND_TIMEOUT_SECONDS),
            channelMappingPolicy = ChannelMappingPolicy.zeroBasedSingleBoard(
                maxChannel = 99,
                notes = "ADH825 Miquan/427 uses local aisle numbers 0-99 and sends PCBAdd=1 with Channelopen=(aisle+10)"
            ),
            protocolFactory = { S427Protocol() }
        ),
        BoardProfile(
            id = PROFILE_M109,
            displayName = "M109",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "TemonBase profile enabled after protocol tests and remote-switch verification work"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = true,
                onboardTempConfig = true,
                pickupLock = false,
                lightControl = true,
                restart = false
            ),
            extraConfigSpec = BoardExtraConfigSpec.activeRelayThermostat(
                maxCabinetAddress = 3
            ),
            channelMappingPolicy = ChannelMappingPolicy.addressPrefix(
                maxBoards = 8,
                notes = "M109 uses channel AB where A is board address and B is 10-99 slot"
            ),
            protocolFactory = { M109Protocol() }
        ),
        BoardProfile(
            id = PROFILE_M101J,
            displayName = "M101J",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "Hardware smoke test passed for M101J vend and reporting flow"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = true,
                onboardTempConfig = true,
                pickupLock = true,
                lightControl = true,
                restart = false
            ),
            extraConfigSpec = BoardExtraConfigSpec.activeRelayThermostat(
                maxCabinetAddress = 3
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3,
                notes = "ADH825 M101J/M102 flow routes channels 1-100, 101-200, and 201-300"
            ),
            hardwareTraits = setOf(
                BoardHardwareTrait.RUN_MODE_AWARE,
                BoardHardwareTrait.REVERSE_WIRING_AWARE,
                BoardHardwareTrait.EXTENSION_BOARD_CAPABLE
            ),
            protocolFactory = { M101JProtocol() }
        ),
        BoardProfile(
            id = PROFILE_DW105,
            displayName = "DW105",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "Hardware smoke and polling test passed for DW105 queued runtime"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = true,
                pickupLock = false,
                lightControl = true,
                restart = false
            ),
            extraConfigSpec = BoardExtraConfigSpec.onboardTempConfig(
                maxCabinetAddress = 3,
                light = LightSettingSpec.BOARD_LIGHT_CONFIG
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3,
                notes = "DW105 ADH825 flow uses boardMaxAisleCount, default 100, to route up to three boards"
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 0, runtimeCompletionBufferSeconds = 0),
            protocolFactory = { Dw105Protocol() },
            runtimeFactory = { Dw105CommandRuntime() }
        ),
        BoardProfile(
            id = PROFILE_ADH815,
            displayName = "ADH815",
            defaultBaudRate = 38400,
            configurableBaudRates = ADH_PORT_CONTROLLER_BAUD_RATES,
            validation = hardwareValidated(
                "Hardware smoke test passed for classic ADH815 vend and parser flow"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = true,
                pickupLock = false,
                lightControl = true,
                restart = false
            ),
            extraConfigSpec = BoardExtraConfigSpec.onboardTempConfig(
                maxCabinetAddress = 3,
                light = LightSettingSpec.BOARD_LIGHT_CONFIG
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3,
                notes = "ADH815 resolves board address from 100-channel banks"
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = ADH825_DRIVER_VEND_TIMEOUT_SECONDS),
            hardwareTraits = setOf(BoardHardwareTrait.ADH815_CONFIG_AWARE),
            protocolFactory = { Adh815Protocol() }
        ),
        BoardProfile(
            id = PROFILE_ADH815_WRAPPED,
            displayName = "ADH815(新)",
            defaultBaudRate = 38400,
            configurableBaudRates = ADH_PORT_CONTROLLER_BAUD_RATES,
            validation = hardwareValidated(
                "Hardware smoke test passed for wrapped ADH815 frame acceptance"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = true,
                pickupLock = false,
                lightControl = true,
                restart = false
            ),
            extraConfigSpec = BoardExtraConfigSpec.onboardTempConfig(
                maxCabinetAddress = 3,
                light = LightSettingSpec.BOARD_LIGHT_CONFIG
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3,
                notes = "ADH815 new wraps the same 100-channel bank addressing"
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = ADH825_DRIVER_VEND_TIMEOUT_SECONDS),
            hardwareTraits = setOf(
                BoardHardwareTrait.WRAPPED_FRAME,
                BoardHardwareTrait.ADH815_CONFIG_AWARE
            ),
            protocolFactory = { Adh815WrappedProtocol() }
        ),
        BoardProfile(
            id = PROFILE_SK918,
            displayName = "SK918",
            defaultBaudRate = 38400,
            configurableBaudRates = ADH_PORT_CONTROLLER_BAUD_RATES,
            validation = hardwareValidated(
                "Hardware smoke test passed for SK918 reset-before-vend flow"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = true,
                pickupLock = false,
                lightControl = true,
                restart = true
            ),
            extraConfigSpec = BoardExtraConfigSpec.onboardTempConfig(
                maxCabinetAddress = 3,
                light = LightSettingSpec.BOARD_LIGHT_CONFIG
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3,
                notes = "SK918 ordinary mode reuses ADH815 100-channel addressing"
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = ADH825_DRIVER_VEND_TIMEOUT_SECONDS),
            hardwareTraits = setOf(BoardHardwareTrait.RUN_MODE_AWARE),
            protocolFactory = { Sk918Protocol() }
        ),
        BoardProfile(
            id = PROFILE_SK918_SK808,
            displayName = "SK918/SK808加密",
            defaultBaudRate = 38400,
            configurableBaudRates = ADH_PORT_CONTROLLER_BAUD_RATES,
            validation = hardwareValidated(
                "Hardware smoke test passed for SK918/SK808 encrypted handshake and vend flow"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = true,
                pickupLock = false,
                lightControl = true,
                restart = true
            ),
            extraConfigSpec = BoardExtraConfigSpec.onboardTempConfig(
                maxCabinetAddress = 3,
                light = LightSettingSpec.BOARD_LIGHT_CONFIG
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3,
                notes = "SK808 encrypted mode reuses SK918 channel addressing"
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = ADH825_DRIVER_VEND_TIMEOUT_SECONDS),
            hardwareTraits = setOf(
                BoardHardwareTrait.ENCRYPTED_PROTOCOL,
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.RUN_MODE_AWARE
            ),
            protocolFactory = { Sk918Sk808Protocol() },
            runtimeFactory = { Sk918Sk808CommandRuntime() }
        ),
        BoardProfile(
            id = PROFILE_EASY_TOUCH,
            displayName = "EasyTouch",
            defaultBaudRate = 19200,
            validation = hardwareValidated(
                "Hardware smoke and polling test passed for EasyTouch ACK/NAK vend reporting"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = false,
                restart = true
            ),
            extraConfigSpec = BoardExtraConfigSpec.easyTouchSystemConfig(),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 48,
                maxBoards = 6,
                notes = "EasyTouch vend frame maps global channels to box 0x0B+bank and local channel 1..48"
            ),
            vendFlowPolicy = BoardVendFlowPolicy(
                vendResultTimeoutSeconds = EASY_TOUCH_VEND_TIMEOUT_SECONDS,
                runtimeCompletionBufferSeconds = 0
            ),
            hardwareTraits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.POLL_DRIVEN
            ),
            protocolFactory = { EasyTouchProtocol() },
            runtimeFactory = { protocol ->
                EasyTouchCommandRuntime((protocol as EasyTouchProtocol).sessionState)
            }
        ),
        BoardProfile(
            id = PROFILE_TCN_GREEN_SPRING,
            displayName = "中吉171111",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "Hardware smoke and polling test passed for multi-port TCN routing"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = true,
                restart = false
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiPortBank(
                bankSize = 80,
                maxBoards = 3,
                notes = "Channels 1-80, 81-160, and 161-240 route to main/secondary/tertiary ports"
            ),
            hardwareTraits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            protocolFactory = { TcnGreenSpringProtocol() },
            receivePortRoles = setOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY),
            runtimeFactory = { BusinessPollingCommandRuntime() }
        ),
        BoardProfile(
            id = PROFILE_YL,
            displayName = "YL",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "Hardware smoke and polling test passed for multi-port YL routing"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = false,
                restart = false
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiPortBank(
                bankSize = 60,
                maxBoards = 3,
                notes = "Channels 1-60, 61-120, and 121-180 route to main/secondary/tertiary ports"
            ),
            hardwareTraits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            protocolFactory = { YlProtocol() },
            receivePortRoles = setOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY),
            runtimeFactory = { BusinessPollingCommandRuntime() }
        ),
        BoardProfile(
            id = PROFILE_YS_TCN_190828,
            displayName = "YS_TCN_190828",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "Hardware smoke and polling test passed for YS_TCN_190828 completion reporting"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = false,
                restart = false
            ),
            channelMappingPolicy = ChannelMappingPolicy.singleBoard(
                maxChannels = 255,
                notes = "YS_TCN_190828 frame carries one channel byte"
            ),
            hardwareTraits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            protocolFactory = { YS190828Protocol() },
            runtimeFactory = { BusinessPollingCommandRuntime() }
        ),
        BoardProfile(
            id = PROFILE_FUJI_VSI,
            displayName = "Fuji VSI",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "Hardware smoke and VMC polling test passed for Fuji VSI session reporting"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = true,
                restart = false
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 30),
            channelMappingPolicy = ChannelMappingPolicy.singleBoard(
                maxChannels = 255,
                notes = "Fuji VSI vend frame carries a one-byte channel"
            ),
            hardwareTraits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.POLL_DRIVEN
            ),
            protocolFactory = { FujiVsiProtocol() },
            runtimeFactory = { FujiVsiCommandRuntime() }
        ),
        BoardProfile(
            id = PROFILE_DIDA,
            displayName = "Dida",
            defaultBaudRate = 115200,
            validation = hardwareValidated(
                "Hardware smoke test passed for Dida motor and lock result timing"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = false,
                restart = false
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 8),
            channelMappingPolicy = ChannelMappingPolicy.trackOrLock(
                channelsPerBoard = 100,
                maxBoards = 3,
                notes = "Dida uses motor frames for channels 1-60 and lock frames above 60"
            ),
            protocolFactory = { DidaProtocol() },
            runtimeFactory = { BusinessPollingCommandRuntime() }
        ),
        BoardProfile(
            id = PROFILE_FUJI_STD,
            displayName = "Fuji标准",
            defaultBaudRate = 19200,
            validation = sdkRequired(
                "Fuji standard requires fujivmcommsdk packaging and callback bridging before raw business use"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = true,
                restart = false
            ),
            channelMappingPolicy = ChannelMappingPolicy.sdkManaged(
                notes = "Fuji standard is managed by fujivmcommsdk callbacks"
            ),
            hardwareTraits = setOf(
                BoardHardwareTrait.SDK_MANAGED,
                BoardHardwareTrait.HANDSHAKE_DRIVEN
            ),
            protocolFactory = { FujiStdProtocol() },
            runtimeFactory = { FujiStdCommandRuntime() },
            selectable = false,
            remoteSwitchable = false
        ),
        BoardProfile(
            id = PROFILE_LERKE_FUJI,
            displayName = "Lerke Fuji",
            defaultBaudRate = 115200,
            validation = hardwareValidated(
                "Hardware smoke and polling test passed for Lerke Fuji query cadence"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = true,
                restart = false
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 8),
            channelMappingPolicy = ChannelMappingPolicy.singleBoard(
                maxChannels = 255,
                notes = "Lerke Fuji frame carries one-byte channel and optional merged channel"
            ),
            hardwareTraits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            protocolFactory = { LerkeFujiProtocol() },
            runtimeFactory = { protocol ->
                LerkeFujiCommandRuntime(protocol as? LerkeFujiProtocol)
            }
        ),
        BoardProfile(
            id = PROFILE_STEP_MOTOR,
            displayName = "步进电机",
            defaultBaudRate = 9600,
            validation = hardwareValidated(
                "Hardware smoke and heartbeat polling test passed for StepMotor result reporting"
            ),
            capabilities = BoardCapabilities(
                vend = true,
                onboardTemp = false,
                onboardTempConfig = false,
                pickupLock = false,
                lightControl = false,
                restart = false
            ),
            vendFlowPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 7),
            channelMappingPolicy = ChannelMappingPolicy.singleBoard(
                maxChannels = 255,
                notes = "StepMotor uses zero-based channel byte and feedback mode split at channel 40"
            ),
            protocolFactory = { StepMotorProtocol() },
            runtimeFactory = { BusinessPollingCommandRuntime() }
        )
    )

    /**
     * Gives the sort keys for selectableProfiles. A listed id uses its index, so S427 gets 0,
     * M101J 1, S102 2 and M109 3. Any other profile gets 4 plus its allProfiles index, so DW105 at
     * index 4 gets 8 and ADH815 at index 5 gets 9. Every unlisted key is therefore at least 4, so
     * listed profiles always lead, and S102, first in allProfiles, ends up third. A listed id that
     * fails isProductionReady is filtered out before sorting.
     */
    private val SELECTABLE_PROFILE_ORDER = listOf(
        PROFILE_S427,
        PROFILE_M101J,
        PROFILE_S102,
        PROFILE_M109
    )

    // Preferred profiles come first; the rest keep their registry order.
    val selectableProfiles: List<BoardProfile> = allProfiles
        .filter { it.isProductionReady() }
        .sortedBy { profile ->
            SELECTABLE_PROFILE_ORDER.indexOf(profile.id)
                .takeIf { it >= 0 }
                ?: (SELECTABLE_PROFILE_ORDER.size + allProfiles.indexOf(profile))
        }

    /**
     * Filters on validation status only, ignoring selectable and remoteSwitchable, and keeps
     * registry order without the preferred-first sort applied to selectableProfiles. Of the shown
     * entries, only Fuji standard is built through sdkRequired.
     */
    val hardwareValidationProfiles: List<BoardProfile> = allProfiles.filter {
        it.validation.status != BoardValidationStatus.SDK_REQUIRED
    }

    /**
     * Requires all three: selectable, remoteSwitchable, and a validation status other than
     * SDK_REQUIRED. A profile marked not remote-switchable therefore drops out of
     * selectableProfiles and profileForSerial as well, not just the remote lookup. This private
     * extension is read by selectableProfiles, profileForRemoteProfileId and profileForSerial.
     */
    private fun BoardProfile.isProductionReady(): Boolean {
        return selectable &&
            remoteSwitchable &&
            validation.status != BoardValidationStatus.SDK_REQUIRED
    }

    /**
     * Thin wrapper so catalog entries read as hardwareValidated(reason). The reason text passes
     * unchanged to BoardValidation.hardwareValidated.
     */
    private fun hardwareValidated(reason: String): BoardValidation {
        return BoardValidation.hardwareValidated(reason)
    }

    /**
     * Counterpart wrapper for BoardValidation.sdkRequired. In this catalog only the Fuji standard
     * profile uses it.
     */
    private fun sdkRequired(reason: String): BoardValidation {
        return BoardValidation.sdkRequired(reason)
    }

    /**
     * Trims surrounding whitespace and turns null, empty or blank input into null. For example, "
     * m109 " becomes "m109", while "   " trims to "" and then becomes null. No case folding or
     * alias mapping is done, so the result must match a PROFILE_ constant exactly for get to find
     * it.
     */
    fun canonicalProfileId(profileId: String?): String? {
        return profileId?.trim().orEmpty().takeIf { it.isNotEmpty() }
    }

    /**
     * Built from allProfiles, so it must stay declared after it. associateBy keeps the last entry
     * for a repeated key, so a duplicated id would make get return only the later profile while
     * allProfiles and the derived lists still hold both.
     */
    private val profilesById = allProfiles.associateBy { it.id }

    /**
     * Returns any catalogued profile without checking readiness, so "fuji_std" resolves here. A
     * null, blank or unknown id returns null, since the map never holds the null key that
     * canonicalProfileId gives for blank input.
     */
    fun get(profileId: String?): BoardProfile? {
        return profilesById[canonicalProfileId(profileId)]
    }

    /**
     * Lookup for remote profile switches. Unknown ids and profiles failing isProductionReady come
     * back as null, so "fuji_std" is refused while " s427 " resolves to the MQ_427 profile.
     */
    fun profileForRemoteProfileId(profileId: String?): BoardProfile? {
        return get(profileId)?.takeIf { it.isProductionReady() && it.remoteSwitchable }
    }

    /**
     * Takes the id from the Serial's resolvedBoardProfileId, trims and looks it up through get,
     * and keeps the result only if it passes isProductionReady. A null serial, a null resolved id,
     * an unknown id and a non-ready profile all give null, so callers cannot tell these cases
     * apart from the return value.
     */
    fun profileForSerial(serial: Serial?): BoardProfile? {
        return serial
            ?.resolvedBoardProfileId()
            ?.let(::get)
            ?.takeIf { it.isProductionReady() }
    }
}

/*
 * Builds a board definition for one Kkit808 variant in two stages. First it assembles a validated
 * profile: identity taken from the variant, a 9600 default baud rate, protocol and command-runtime
 * factories, channel mapping, a vend timeout and hardware traits. Then it wraps that profile with
 * run-mode settings, a workflow factory, a vend error codebook and a result strategy. The variant
 * reaches the profile's id and name, each protocol instance and the trait set. The runtime factory
 * casts its argument to Kkit808Protocol, so it depends on receiving the protocol made by
 * protocolFactory.
 */
@file:JvmName("Kkit808DefinitionKt")

package com.syravio.temon_mainboard.boards.kkit808

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.runModeSettings
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.kkit808.protocol.Kkit808CommandRuntime
import com.syravio.temon_mainboard.boards.kkit808.protocol.Kkit808Protocol
import com.syravio.temon_mainboard.boards.kkit808.protocol.Kkit808Variant
import com.syravio.temon_mainboard.boards.kkit808.protocol.Kkit808VendResultStrategy
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.workflow.Kkit808Workflow

/**
 * Both singleton definitions call this with their own variant, and each call builds a separate
 * definition.
 */
internal fun createKkit808Definition(variant: Kkit808Variant): BoardDefinition {
    // The protocol factory falls back to 9600 when settings are null or the baud rate is zero or
    // negative; for example, a baudRate of 0 yields a protocol at 9600. The allowed rates are 9600
    // and 115200 (9600 * 12).
    val profile = validatedProfile(
        id = variant.driverId,
        name = variant.displayName,
        defaultBaudRate = 9600,
        capabilities = BoardCapabilities(
            deviceDoor = false,
            lightControl = false
        ),
        protocolFactory = { settings ->
            Kkit808Protocol(
                baudRate = settings?.baudRate?.takeIf { it > 0 } ?: 9600,
                variant = variant
            )
        },
        allowedBaudRates = listOf(9600, 9600 * 12),
        mapping = ChannelMappingPolicy.multiAddress(100, 5),
        vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 15),
        traits = buildSet {
            // Only the ENCRYPTED variant gets ENCRYPTED_PROTOCOL, so PLAIN ends up with just the
            // four shared traits.
            if (variant == Kkit808Variant.ENCRYPTED) {
                add(BoardHardwareTrait.ENCRYPTED_PROTOCOL)
            }
            // These four traits are added for every variant, and buildSet keeps each one only
            // once.
            addAll(
                setOf(
                    BoardHardwareTrait.HANDSHAKE_DRIVEN,
                    BoardHardwareTrait.POLL_DRIVEN,
                    BoardHardwareTrait.EXTENSION_BOARD_CAPABLE,
                    BoardHardwareTrait.RUN_MODE_AWARE
                )
            )
        },
        commandOptions = BoardHardwareOptions(
            false,
            true,
            false,
            true,
            false,
            false
        ),
        runtimeFactory = { Kkit808CommandRuntime(it as Kkit808Protocol) }
    )
    // The codebook maps error bytes 0x01 to 0x08. It collapses 0x04/0x05 into LIFT_FAILURE and
    // 0x06/0x07 into PICKUP_DOOR_FAILURE, and it passes no running codes. The workflow lambda
    // creates a new Kkit808Workflow each time it is invoked.
    return definitionFromProfile(
        profile = profile,
        settings = runModeSettings(
            5,
            listOf(
                "不修改",
                "60两线弹射+40电磁锁",
                "100电磁锁",
                "100两线弹射",
                "60三线电机40电磁锁-1",
                "60三线电机40电磁锁-2",
                "60三线电机40电磁锁-3",
                "60三线电机40电磁锁-4",
                "100D"
            )
        ),
        workflow = { Kkit808Workflow() },
        vendCodebook = vendCodebook(
            0x01 to VendErrorCode.MOTOR_OVERCURRENT,
            0x02 to VendErrorCode.MOTOR_DISCONNECTED,
            0x03 to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
            0x04 to VendErrorCode.LIFT_FAILURE,
            0x05 to VendErrorCode.LIFT_FAILURE,
            0x06 to VendErrorCode.PICKUP_DOOR_FAILURE,
            0x07 to VendErrorCode.PICKUP_DOOR_FAILURE,
            0x08 to VendErrorCode.BASKET_FAILURE,
            runningCodes = emptySet()
        ),
        vendResultStrategyFactory = ::Kkit808VendResultStrategy
    )
}

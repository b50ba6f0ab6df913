/*
 * Builds a direct-sequence plan that writes a run mode to each SK918 board at addresses 1 to 3, in
 * ascending order, with a pause after every frame.
 */
@file:JvmName("Sk918ProtocolKt")

package com.syravio.temon_mainboard.boards.sk918.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.SendMode

private const val SK918_CONFIG_FRAME_DELAY_MS = 500L

fun sk918RunModeConfigPlan(runModeByAddress: Map<Int, Int>): CommandPlan {
    // Example: for {3→1, 1→2, 5→4}, address 5 is dropped and address 1 is sent before 3. Entries
    // for which setRunMode returns null are skipped.
    val frames = runModeByAddress.filterKeys { it in 1..3 }
        .toSortedMap()
        .mapNotNull { (address, runMode) -> Sk918CommandBuilder.setRunMode(address, runMode) }
    // When nothing is left to send, the plan is unsupported rather than an empty sequence.
    if (frames.isEmpty()) {
        return CommandPlan.unsupported()
    }
    return CommandPlan(
        frames = frames.map { FrameToSend(it, delayAfterMs = SK918_CONFIG_FRAME_DELAY_MS) },
        sendMode = SendMode.DIRECT_SEQUENCE,
    )
}

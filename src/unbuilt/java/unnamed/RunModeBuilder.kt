/*
 * Turns a run mode per address into a direct-sequence plan of mode frames, each followed by a
 * fixed pause.
 */
@file:JvmName("RunModeBuilder")

package unnamed

private const val SK918_CONFIG_FRAME_DELAY_MS = 500L

fun buildRunModeCommands(runModeByAddress: Map<Int, Int>): CommandPlan {
    val selected =
        runModeByAddress.entries
            .filter { it.key in 1..3 }
            .associate { it.key to it.value }

    val frames =
        selected
            .mapNotNull { (addr, runMode) ->
                Sk808Codec.buildModeCommand(addr, runMode)
            }.map { command -> FrameToSend(command, delayAfterMs = SK918_CONFIG_FRAME_DELAY_MS) }

    // If every mode was rejected by the codec, the empty plan is returned.
    if (frames.isEmpty()) return CommandPlan.empty()
    return CommandPlan(
        frames = frames,
        sendMode = TransmissionMode.DIRECT_SEQUENCE,
    )
}

/*
 * Describes one mainboard command: its hex frames, how they are sent, the expected response, a
 * timeout and a retry count. The companion factories build plans, and an empty frame list marks a
 * command as unsupported.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class CommandPlan(
    val frames: List<FrameToSend>,
    val sendMode: SendMode = SendMode.DIRECT,
    val responseMode: ResponseMode = ResponseMode.NONE,
    val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    val retryCount: Int = 0,
) {
    /**
     * This is false only for plans with no frames, such as those from unsupported() or an empty
     * list given to frames() or repeated().
     */
    val isSupported: Boolean
        get() = frames.isNotEmpty()

    companion object {
        const val DEFAULT_TIMEOUT_MS = 3_000L

        fun single(hexFrame: String): CommandPlan =
            CommandPlan(frames = listOf(FrameToSend(hexFrame)))

        fun frames(hexFrames: List<String>): CommandPlan =
            if (hexFrames.isEmpty()) {
                unsupported()
            } else {
                CommandPlan(
                    frames = hexFrames.map(::FrameToSend),
                    sendMode = if (hexFrames.size == 1) SendMode.DIRECT else SendMode.DIRECT_SEQUENCE,
                )
            }

        fun repeated(hexFrames: List<String>, retryCount: Int = 0): CommandPlan =
            if (hexFrames.isEmpty()) {
                unsupported()
            } else {
                CommandPlan(
                    frames = hexFrames.map(::FrameToSend),
                    sendMode = SendMode.REPEATED,
                    retryCount = retryCount,
                )
            }

        fun unsupported(): CommandPlan = CommandPlan(frames = emptyList())
    }
}

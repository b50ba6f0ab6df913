/*
 * Bundles hex frames with a send mode, response mode, timeout and retry count; an empty frame list
 * marks the command as unsupported.
 */
package com.syravio.temon_mainboard.core

data class CommandPlan(
    val frames: List<FrameToSend>,
    val sendMode: SendMode = SendMode.DIRECT,
    val responseMode: ResponseMode = ResponseMode.NONE,
    val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    val retryCount: Int = 0,
) {
    /**
     * Declared in the body rather than the constructor, so equals, hashCode and copy ignore it.
     */
    internal var runtimeData: Any? = null

    val isSupported: Boolean
        get() = frames.isNotEmpty()

    companion object {
        const val DEFAULT_TIMEOUT_MS = 3_000L
        fun single(hexFrame: String) = CommandPlan(listOf(FrameToSend(hexFrame)))
        // One frame gives DIRECT and several give DIRECT_SEQUENCE, e.g. two frames produce
        // DIRECT_SEQUENCE; empty input returns unsupported().
        fun frames(hexFrames: List<String>) = if (hexFrames.isEmpty()) unsupported() else CommandPlan(
            frames = hexFrames.map(::FrameToSend),
            sendMode = if (hexFrames.size == 1) SendMode.DIRECT else SendMode.DIRECT_SEQUENCE,
        )

        // Always uses REPEATED mode; empty input also yields unsupported().
        fun repeated(hexFrames: List<String>, retryCount: Int = 0) = if (hexFrames.isEmpty()) unsupported() else CommandPlan(
            frames = hexFrames.map(::FrameToSend),
            sendMode = SendMode.REPEATED,
            retryCount = retryCount,
        )

        fun unsupported() = CommandPlan(emptyList())
    }
}

/*
 * Describes what to send as a list of hex frames plus a send mode, an acknowledgement mode, a
 * timeout and a retry count. Its factories pick the send mode from the frame list.
 */
package unnamed

/**
 * 发送命令（十六进制帧）
 */
data class CommandPlan(
    val frames: List<FrameToSend>,
    val sendMode: TransmissionMode = TransmissionMode.DIRECT,
    val responseMode: StreamAckType = StreamAckType.NONE,
    val timeoutMs: Long = 3000,
    val retryCount: Int = 0
) {
    /**
     * DEFAULT_TIMEOUT_MS has the same value as the constructor's timeoutMs default.
     */
    companion object {
        /**
         * 默认超时时间
         */

        const val DEFAULT_TIMEOUT_MS = 3000L

        /**
         * 创建空的发送命令
         */
        fun empty(): CommandPlan {
            return CommandPlan(frames = emptyList())
        }

        /**
         * 创建简单的直接发送命令
         */
        fun ofSingle(hexFrame: String): CommandPlan {
            return CommandPlan(
                frames = listOf(FrameToSend(hexFrame))
            )
        }

        /**
         * 创建多帧顺序发送命令
         */
        fun ofFrames(hexFrames: List<String>): CommandPlan {
            if (hexFrames.isEmpty()) {
                return empty()
            }

            // The mode follows the frame count: one frame gives DIRECT and three frames give
            // DIRECT_SEQUENCE. The timeout stays at 3000 ms and the response mode stays NONE.
            return CommandPlan(
                frames = hexFrames.map { FrameToSend(it) },
                sendMode = if (hexFrames.size == 1)
                    TransmissionMode.DIRECT
                else
                    TransmissionMode.DIRECT_SEQUENCE
            )
        }

        /**
         * 创建重复发送命令
         */
        fun ofRepeated(
            hexFrames: List<String>,
            retryCount: Int = 0,
        ): CommandPlan {
            // An empty list returns the empty plan, so the given retryCount is dropped and the
            // mode is DIRECT, not REPEATED.
            if (hexFrames.isEmpty()) {
                return empty()
            }

            return CommandPlan(
                frames = hexFrames.map { FrameToSend(it) },
                sendMode = TransmissionMode.REPEATED,
                retryCount = retryCount
            )
        }
    }

    /**
     * 是否包含帧可以发送
     */
    fun hasFrames(): Boolean = frames.isNotEmpty()
}

/*
 * Maps device commands to frames and parses replies for one board protocol, building frames with
 * FrameBuilder3 and reading them with FrameParser8. Only OpenChannel and ReadSpring produce
 * frames; other commands yield no frames and fall back to the default plan. Temperature and extra
 * info are never parsed, and the error code is always -1.
 */
package unnamed

class HuiEBoardProtocolAdapter : BoardProtocol {
    /**
     * A null frame becomes an empty list, so a channel that builds no frame sends nothing.
     */
    private fun toCommandList(value: String?): List<String> = value?.let { listOf(it) } ?: emptyList()

    private fun buildChannelRequest(channel: String?): CommandPlan {
        // Without a frame the plan is empty rather than carrying the polling settings.
        val frame = FrameBuilder3.buildChannelFrame(channel) ?: return CommandPlan.empty()
        return CommandPlan.ofSingle(frame)
            .copy(
                responseMode = TransmissionMode.QUEUED_POLLING,
                sendMode = StreamAckType.POLL_UNTIL_COMPLETE,
                timeoutMs = 7000L,
            )
    }

    private fun toSingleCommandList(command: String): List<String> = listOf(command)

    override fun commandFrames(command: DeviceCommand): List<String> = when (command) {
        is DeviceCommand.OpenChannel ->
            toCommandList(FrameBuilder3.buildChannelFrame(command.channel))

        is DeviceCommand.ReadSpring ->
            toSingleCommandList(FrameBuilder3.buildHeaderFrame())

        else -> emptyList()
    }

    /**
     * Unlike commandFrames, a plan also sets how replies are collected; ReadSpring keeps the
     * timeout that ofSingle gives it, while OpenChannel waits up to 7000 ms.
     */
    override fun commandPlan(command: DeviceCommand): CommandPlan = when (command) {
        is DeviceCommand.OpenChannel -> buildChannelRequest(command.channel)
        is DeviceCommand.ReadSpring ->
            CommandPlan.ofSingle(FrameBuilder3.buildHeaderFrame())
                .copy(
                    responseMode = TransmissionMode.QUEUED_POLLING,
                    sendMode = StreamAckType.STREAM_STATE,
                )

        else -> super.commandPlan(command)
    }

    override fun commandCode(hexData: String?): Int = FrameParser8.getCommandCode(hexData)

    override fun parseTemperature(hexData: String?): DeviceTemperature? = null

    override fun parseProtocolInfo(hexData: String?): ProtocolInfo? = FrameParser8.parseStatus(hexData)

    override fun parseErrorCode(hexData: String?): Int = -1

    override fun parseExtraInfo(hexData: String?): ExtraInfo? = null

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.of(listOf(FrameBuilder3.buildHeaderFrame()))

    /**
     * Only the first step can be acknowledged; any later step returns false whatever the data.
     */
    override fun isStepAcknowledged(step: Int, hexData: String?): Boolean = step == 0 && FrameParser8.isAckFrame(hexData)
}

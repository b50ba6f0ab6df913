/*
 * Turns open-channel commands into board command text through BoardProtocol2 and decodes replies
 * through BoardResponseParser. Each build call asks timestampProvider for a fresh timestamp, so
 * building the same command twice can give different text; injecting a fixed provider makes the
 * output repeatable. buildCommand wraps the text as a queued-polling, stream-mode Response2 with
 * an 8000 ms timeout and hands other commands to CommandProtocol's default.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 默认通信协议实现：处理开货道指令，其余交给 [CommandProtocol] 的默认实现
 */
class DefaultProtocol2(
    private val timestampProvider: () -> String = { currentTimestamp() }
) : CommandProtocol {

    private companion object {
        /** 未指定时使用的板子最大货道数 */
        private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100

        /** 生成出货指令所需的时间戳 (yyyyMMddHHmmss) */
        fun currentTimestamp(): String =
            SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
    }

    /**
     * 把可能为空的指令包装成列表
     */
    fun splitLines(command: String?): List<String> {
        return command?.let { listOf(it) } ?: emptyList()
    }

    fun createChannelQuery(channel: String, boardCapacity: Int): Response2 {
        // When the builder returns null for a channel, the result is Response2.empty() instead of
        // a response with the polling settings.
        return BoardProtocol2.buildCommandForChannel(
            channel,
            timestampProvider(),
            boardCapacity
        )?.let { command ->
            Response2.fromCommand(command).copy(
                responseMode = PlanType.QUEUED_POLLING,
                sendMode = StateFlag.STREAM_STATE,
                timeoutMs = 8000L
            )
        } ?: Response2.empty()
    }

    override fun buildCommand(command: Command) = when (command) {
        is Command.OpenChannel -> createChannelQuery(
            command.channel,
            command.boardCapacity
        )

        else -> super.buildCommand(command)
    }

    // Gives a one-element list for an open-channel command, or an empty list if the builder
    // returns null. Every other command also gives an empty list.
    override fun buildCommands(command: Command) = when (command) {
        is Command.OpenChannel -> splitLines(
            BoardProtocol2.buildCommandForChannel(
                command.channel,
                timestampProvider(),
                command.boardCapacity
            )
        )

        else -> emptyList()
    }

    override fun parseResult(hexData: String?, context: DecodeContext): DeviceInfo? {
        // The limit passed to the parser falls back to 100 when validChannelOrNull yields null.
        return BoardResponseParser.parseResponse(
            hexData,
            context.channel.validChannelOrNull() ?: DEFAULT_BOARD_MAX_AISLE_COUNT
        )
    }


    // Gives -1 when parsing fails or the parsed protocolCode is null.
    override fun getSkipCount(hexData: String?) = parseBookData(hexData)?.protocolCode ?: -1

    override fun parseBookData(hexData: String?): DeviceInfo? = BoardResponseParser.parseResponse(hexData)

    override fun isRecognized(hexData: String?) = BoardResponseParser.isValidFrame(hexData)

    override fun getExpectedLength(hexData: String?) = -1

    override fun parseReport(hexData: String?): HexReport? = null

    override fun parseRecord(hexData: String?): HexRecord? = null

    override fun timingRules(): TimingRules = TimingRules.defaults()

}

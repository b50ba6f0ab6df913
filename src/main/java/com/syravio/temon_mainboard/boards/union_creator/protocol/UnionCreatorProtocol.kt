/*
 * Translates board-neutral commands into hex frames and send plans for a controller that drives
 * two boards, and decodes the controller's replies into shared data beans. Channels 1–200 pass the
 * CHANNEL_RANGE check and are routed by board: channels 1–100 go to the MAIN port and 101–200 go
 * to the SECONDARY port. Vends are queued and wait up to 60 s for stream state. Spring reads send
 * a cycle frame built by the shared sessionState and expect no reply. Replies are split by
 * UnionCreatorParser.frames before status or version decoding.
 */
package com.syravio.temon_mainboard.boards.union_creator.protocol

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.Calendar

class UnionCreatorProtocol(
    val sessionState: UnionCreatorSessionState = UnionCreatorSessionState()
) : MainBoardProtocol {

    /**
     * A non-numeric or out-of-range channel yields null, and orEmpty turns that into no frames
     * rather than an error; for example, "abc" and "201" both give emptyList().
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel ->
            command.channel.toIntOrNull()
                ?.takeIf { it in CHANNEL_RANGE }
                ?.let { UnionCreatorCommandBuilder.vend(it) }
                ?.let { listOf(it) }
        is MainBoardCommand.ReadSpring ->
            command.channel.toIntOrNull()
                ?.takeIf { it in CHANNEL_RANGE }
                ?.let { listOf(sessionState.cycle(boardIndex(it), currentMinute())) }
        MainBoardCommand.ReadVersion -> listOf(UnionCreatorCommandBuilder.version())
        else -> emptyList()
    }.orEmpty()

    /**
     * Only vends and spring reads get custom plans; every other command uses the interface
     * default.
     */
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> vendPlan(command.channel)
        is MainBoardCommand.ReadSpring -> cyclePlan(command.channel)
        else -> super.plan(command)
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan {
        // Uses the session's environment instead of a channel's board index, so the verify frame
        // is not tied to any channel.
        val environment = sessionState.environment()
        return SwitchVerifyPlan.strong(
            listOf(
                UnionCreatorCommandBuilder.cycle(environment, currentMinute()),
                UnionCreatorCommandBuilder.version()
            )
        )
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseLight(hexData: String?): Int = -1

    override fun parseOpenResult(hexData: String?): Int = -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = parseStatus(hexData)

    /**
     * This overload always returns null, so status decoding runs only through the single-argument
     * form.
     */
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = null

    /**
     * Takes the first frame in the buffer that decodes as a version.
     */
    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        UnionCreatorParser.frames(hexData)
            .firstNotNullOfOrNull(UnionCreatorParser::version)
            ?.let { ComDataBean.Version().apply { Version = it } }

    override fun isValidPassiveFrame(hexData: String?): Boolean =
        UnionCreatorParser.frames(hexData).any {
            UnionCreatorParser.status(it) != null || UnionCreatorParser.version(it) != null
        }

    override fun actionPlan(action: JsonObject): CommandPlan = when (action.get("action")?.asString) {
        // A boardIndex of 1 targets MAIN, and any other integer, such as 0 or 3, targets
        // SECONDARY. A missing boardIndex gives unsupported, and copy sets the frame's port
        // explicitly.
        ACTION_READ_VERSION -> action.get("boardIndex")?.asInt?.let { index ->
            val role = if (index == 1) PortRole.MAIN else PortRole.SECONDARY
            CommandPlan.single(UnionCreatorCommandBuilder.version())
                .copy(frames = listOf(FrameToSend(UnionCreatorCommandBuilder.version(), role)))
        } ?: CommandPlan.unsupported()
        // The channel must lie within 1..200. It picks the port the same way vends do, so channel
        // 150 goes to SECONDARY.
        ACTION_ROLLBACK -> action.get("channel")?.asInt
            ?.takeIf { it in CHANNEL_RANGE }
            ?.let {
                CommandPlan.single(UnionCreatorCommandBuilder.rollback(it))
                    .copy(frames = listOf(FrameToSend(UnionCreatorCommandBuilder.rollback(it), portRole(it))))
            } ?: CommandPlan.unsupported()
        else -> CommandPlan.unsupported()
    }

    override fun localConnectVerifyPlan(): SwitchVerifyPlan = switchVerifyPlan()

    /**
     * Step 0 expects a status frame answering the cycle request and step 1 a version frame, in the
     * order switchVerifyPlan sends them; any other step fails.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        UnionCreatorParser.frames(hexData).any { frame ->
            when (step) {
                0 -> UnionCreatorParser.status(frame) != null
                1 -> UnionCreatorParser.version(frame) != null
                else -> false
            }
        }

    private fun vendPlan(channel: String): CommandPlan {
        val value = channel.toIntOrNull()
            ?.takeIf { it in CHANNEL_RANGE }
            ?: return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(FrameToSend(UnionCreatorCommandBuilder.vend(value), portRole(value))),
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.STREAM_STATE,
            timeoutMs = VEND_TIMEOUT_MS
        )
    }

    private fun cyclePlan(channel: String): CommandPlan {
        val value = channel.toIntOrNull()
            ?.takeIf { it in CHANNEL_RANGE }
            ?: return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(
                FrameToSend(
                    hex = sessionState.cycle(boardIndex(value), currentMinute()),
                    portRole = if (boardIndex(value) == 1) PortRole.MAIN else PortRole.SECONDARY
                )
            ),
            sendMode = SendMode.DIRECT,
            responseMode = ResponseMode.NONE
        )
    }

    /**
     * Keeps the last status frame in the buffer, so the newest state wins. It returns null when
     * that state is none of success, failure or running.
     */
    private fun parseStatus(hex: String?): ComDataBean.DataStatus? =
        UnionCreatorParser.frames(hex)
            .mapNotNull(UnionCreatorParser::status)
            .lastOrNull()
            ?.takeIf { it.isSuccess || it.isFailure || it.isRunning }
            ?.let { status ->
                ComDataBean.DataStatus().apply {
                    protocolStateCode = status.state
                    // Set only for terminal states, so a running status leaves protocolCode null;
                    // a channel of 0 or less becomes null.
                    protocolCode = status.state.takeIf { status.isSuccess || status.isFailure }
                    channelNo = status.channel.takeIf { it > 0 }
                }
            }

    // Channels 1-100 belong to the first board, the rest to the second.
    private fun boardIndex(channel: Int): Int = if (channel <= 100) 1 else 2

    private fun portRole(channel: Int): PortRole =
        if (boardIndex(channel) == 1) PortRole.MAIN else PortRole.SECONDARY

    /**
     * Minutes since local midnight, from 0 to 1439; for example, 14:30 gives 14*60+30 = 870.
     */
    private fun currentMinute(): Int = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    companion object {
        const val DRIVER_ID = "union_creator"
        const val ACTION_READ_VERSION = "READ_VERSION"
        const val ACTION_ROLLBACK = "ROLLBACK"
        const val VEND_TIMEOUT_MS = 60_000L
        val CHANNEL_RANGE: IntRange = 1..200
    }
}

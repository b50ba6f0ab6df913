/*
 * Implements MainBoardProtocol for one FujiProtocolVariant. Outbound MainBoardCommands and JSON
 * actions become hex frames from FujiCommandBuilder, and the frames are wrapped in queued-polling
 * CommandPlans with fixed timeouts. Inbound hex is appended to one of four FujiFrameDecoder
 * instances chosen by the kind of read, so whatever a decoder retains between append calls is
 * never shared between connection checks, spring, version and temperature reads. Each decoded
 * frame is then interpreted by FujiParser. responseForInbound picks the reply to send for a
 * received frame. Whether the diagnostic plan gets its extra frame depends on the vmcVersion held
 * in session.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.model.ComDataBean

/** Typed command/parser boundary for Fuji and VSI controllers. */
internal open class FujiProtocol(
    val variant: FujiProtocolVariant,
) : MainBoardProtocol {
    val commandBuilder = FujiCommandBuilder(variant)
    val parser = FujiParser(variant)
    val session = FujiProtocolSession()
    /**
     * Only isValidPassiveFrame feeds this decoder.
     */
    private val connectionDecoder = FujiFrameDecoder()
    private val springDecoder = FujiFrameDecoder()
    private val versionDecoder = FujiFrameDecoder()
    private val temperatureDecoder = FujiFrameDecoder()

    override fun buffersConnectionFrames(): Boolean = true

    /**
     * True when the chunk completes at least one frame whose command is known to the variant.
     */
    override fun isValidPassiveFrame(hexData: String?): Boolean =
        connectionDecoder.append(hexData).any { it.command in variant.allCommands }

    /**
     * Acknowledgements get no reply. Polls and known reports get an ack carrying the same
     * sessionId. An update request is answered only when its first data byte is 1, and any other
     * command is NAKed. The poll branch comes before the report check, so a poll is always
     * answered by the poll branch.
     */
    fun responseForInbound(frame: FujiFrame): String? {
        return when (frame.command) {
            variant.ack, variant.nak -> null
            variant.poll -> commandBuilder.ack(frame.sessionId)
            variant.updateRequest -> {
                if (frame.data.firstOrNull() != 1) return null
                commandBuilder.updateInitResponse(frame.sessionId)
            }
            in variant.reportCommands -> commandBuilder.ack(frame.sessionId)
            else -> commandBuilder.nak(frame.sessionId)
        }
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun localConnectVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun passiveAcks(hexData: String?): List<String> = emptyList()

    /**
     * Only the first temperature frame completed by this chunk is returned, and later ones in the
     * same chunk are dropped.
     */
    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        temperatureDecoder.append(hexData).firstNotNullOfOrNull { parser.parseTemp(it.hex) }

    override fun parseLight(hexData: String?): Int = -1

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        versionDecoder.append(hexData).firstNotNullOfOrNull { parser.parseVersion(it.hex) }

    /**
     * The last frame whose command is in reportCommands takes priority. For example, a chunk
     * holding a poll and then a vend report returns the vend report status. The first parsed ack,
     * nak or poll status is used only when no such report is present.
     */
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val parsed = springDecoder.append(hexData).mapNotNull { frame ->
            parser.parseSpring(frame.hex)?.let { frame to it }
        }
        return parsed.lastOrNull { parser.isKnownReport(it.first) }?.second
            ?: parsed.firstOrNull()?.second
    }

    /**
     * Gives -1 when no status parses or the status has no protocolCode.
     */
    override fun parseOpenResult(hexData: String?): Int =
        parseSpring(hexData)?.protocolCode ?: -1

    /**
     * The action name is read from the "action" key, and a missing or unknown name gives an
     * unsupported plan.
     */
    override fun actionPlan(action: JsonObject): CommandPlan =
        when (action.get("action")?.asString) {
            ACTION_READ_DIAGNOSTICS -> diagnosticPlan()
            ACTION_SYNC_PRICES -> priceSyncPlan(action)
            else -> CommandPlan.unsupported()
        }

    override fun encode(command: MainBoardCommand): List<String> =
        when (command) {
            is MainBoardCommand.OpenChannel -> maybe(vendFrame(command))
            // When the builder returns null, maybe turns it into an empty list rather than a null
            // element.
            MainBoardCommand.ReadVersion -> maybe(commandBuilder.getInfo(0x0a))
            MainBoardCommand.ReadTemp -> maybe(commandBuilder.getStatus(0x05))
            is MainBoardCommand.ReadSpring -> emptyList()
            else -> emptyList()
        }

    /**
     * ReadVersion and ReadTemp reuse the single frame from encode with the short query timeout.
     * Commands not matched here fall back to the interface's default plan.
     */
    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> queuedPlan(vendFrame(command), VEND_TIMEOUT_MS)
            is MainBoardCommand.ReadSpring -> CommandPlan.unsupported()
            MainBoardCommand.ReadVersion,
            MainBoardCommand.ReadTemp,
            -> queuedPlan(encode(command).firstOrNull(), QUERY_TIMEOUT_MS)
            else -> super.plan(command)
        }
    }

    private fun vendFrame(command: MainBoardCommand.OpenChannel): String? {
        // A price that is missing or outside 0 to 65535 cents produces no frame, and the vend plan
        // then becomes unsupported.
        val price = command.priceCents?.takeIf { it in 0..0xFFFF }?.toInt() ?: return null
        return commandBuilder.openChannel(
            channel = command.channel,
            price = price,
            payType = command.paymentType ?: 0x31,
        )
    }

    private fun queuedPlan(command: String?, timeout: Long): CommandPlan =
        command?.let {
            CommandPlan.single(it).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
                timeoutMs = timeout,
            )
        } ?: CommandPlan.unsupported()

    private fun priceSyncPlan(action: JsonObject): CommandPlan {
        // A missing "prices" key gives null, and a non-array value or any non-integer element
        // throws inside runCatching; both cases end in an unsupported plan.
        val prices = runCatching {
            action.getAsJsonArray("prices")?.map { it.asInt }
        }.getOrNull() ?: return CommandPlan.unsupported()
        val commands = listOfNotNull(
            commandBuilder.channelPrices(prices, cardPrices = false),
        )
        // channelPrices may return null, which leaves the list empty and the plan unsupported.
        return if (commands.size == PRICE_SYNC_FRAME_COUNT) {
            CommandPlan.frames(commands).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
                timeoutMs = PRICE_SYNC_TIMEOUT_MS,
            )
        } else {
            CommandPlan.unsupported()
        }
    }

    private fun diagnosticPlan(): CommandPlan {
        // A builder call that returns null shrinks this list, and the size check below then
        // rejects the plan.
        val commands = listOfNotNull(
            commandBuilder.getStatus(0x01),
            commandBuilder.getStatus(0x03),
            commandBuilder.getStatus(0x06).takeIf { supportsSaleStateQuery() },
            commandBuilder.getInfo(0x05),
            commandBuilder.getInfo(0x06),
        )
        // For example, on VSI with a VSI_DF version all five queries are expected. Otherwise the
        // 0x06 status query is dropped by takeIf and four are expected.
        return if (commands.size == diagnosticFrameCount()) {
            CommandPlan.frames(commands).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
                timeoutMs = DIAGNOSTIC_TIMEOUT_MS,
            )
        } else {
            CommandPlan.unsupported()
        }
    }

    private fun diagnosticFrameCount(): Int = if (supportsSaleStateQuery()) 5 else 4

    /**
     * True only for the VSI variant once session.vmcVersion contains "VSI_DF" in any letter case;
     * a null version gives false.
     */
    internal fun supportsSaleStateQuery(): Boolean =
        variant == FujiProtocolVariant.VSI &&
            session.vmcVersion?.contains(VSI_DF_VERSION_MARKER, ignoreCase = true) == true

    private fun maybe(value: String?): List<String> = listOfNotNull(value)

    companion object {
        const val VEND_TIMEOUT_SECONDS = 30
        // 30 seconds times 1,000 gives 30,000 ms.
        const val VEND_TIMEOUT_MS = VEND_TIMEOUT_SECONDS * 1_000L
        const val QUERY_TIMEOUT_MS = 2_000L
        const val PRICE_SYNC_TIMEOUT_MS = 10_000L
        const val DIAGNOSTIC_TIMEOUT_MS = 10_000L
        const val CONNECT_PASSIVE_DETECTION_MS = 10_000L
        const val ACTION_READ_DIAGNOSTICS = "FUJI_READ_DIAGNOSTICS"
        const val ACTION_SYNC_PRICES = "FUJI_SYNC_PRICES"
        private const val PRICE_SYNC_FRAME_COUNT = 1
        private const val VSI_DF_VERSION_MARKER = "VSI_DF"
    }
}

/*
 * Turns business commands for the spring controller into hex frames and send plans, and decodes
 * its replies into the shared model beans. A channel number is checked against 1..270, split into
 * banks by CHANNEL_MAPPING, and each bank is tied to a serial port role. Every frame is then
 * addressed to board group 0 at the bank-local slot. Opening a channel sends a query frame and
 * then a ship frame, and attaches a ZjTcnSdSpringOperation as runtime data. Connection checks feed
 * two separate decoders, one for passive frames and one for local-connect verification. Both
 * accept a reply only when its board group equals expectedConnectionId and its status is 0x5d or
 * 0x5c.
 */
package com.syravio.temon_mainboard.boards.zj_tcn_sd.protocol

import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.SwitchVerifyRetryPolicy
import com.syravio.temon_mainboard.core.SwitchVerifyStep
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.core.VerificationLevel
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * Protocol plugin for the ZJ/TCN standard spring controller.
 *
 * Maps business-layer commands into [CommandPlan]s, resolving spring
 * addresses over fixed-size serial banks and building temperature plans.
 */
class ZjTcnSdProtocol : MainBoardProtocol {

    /**
     * Each decoder accumulates its own input through append, so the verification stream and the
     * passive stream are kept in separate instances.
     */
    private val connectionDecoder = ZjTcnSdSpringDecoder()
    private val passiveDecoder = ZjTcnSdSpringDecoder()
    /**
     * This is the board group a connection reply must carry. It starts at the default group and is
     * only ever set back to it.
     */
    private var expectedConnectionId: Int = DEFAULT_BOARD_GROUP_ID

    /**
     * Trims the text and parses it as a decimal number, rejecting anything outside 1..MAX_SLOT.
     * For example, " 61 " gives 61, while "0", "271" and "abc" give null.
     */
    private fun channelNo(channel: String): Int? =
        channel.trim().toIntOrNull()?.takeIf { it in 1..MAX_SLOT }

    /** Resolved spring address within a cabinet. */
    data class SpringAddress(
        val cabinetIndex: Int, val vendorCoilId: Int,
        val boardGroup: Int, val localSlot: Int, val portRole: PortRole
    )

    /** Connection verification queries the probe slot of the default board group. */
    private fun connectionVerifyPlan(): SwitchVerifyPlan {
        /**
         * The codec returns a nullable frame; a null frame throws here, so the verification plan
         * is never built without a frame. The step index is the default group, which
         * parseLocalConnectVerifyResponse requires.
         */
        val frame = ZjTcnSdSpringCodec.query(DEFAULT_BOARD_GROUP_ID, CONNECTION_PROBE_SLOT) ?: throw IllegalArgumentException("Required value was null.")
        return SwitchVerifyPlan(
            level = VerificationLevel.WEAK,
            steps = listOf(
                SwitchVerifyStep(
                    index = DEFAULT_BOARD_GROUP_ID,
                    frame = frame,
                    timeoutMs = CONNECTION_VERIFY_TIMEOUT_MS,
                    retryPolicy = SwitchVerifyRetryPolicy(
                        maxAttempts = CONNECTION_VERIFY_ATTEMPTS,
                        retryIntervalMs = CONNECTION_VERIFY_RETRY_INTERVAL_MS,
                        timeoutMs = CONNECTION_VERIFY_TIMEOUT_MS
                    )
                )
            )
        ).also { expectedConnectionId = DEFAULT_BOARD_GROUP_ID }
    }

    /**
     * Both 0x5d and 0x5c count as a live board here, whereas parseTemp and parseLight accept only
     * 0x5d.
     */
    private fun isConnectionResponse(response: ZjTcnSdSpringResponse): Boolean =
        response.boardGroup == expectedConnectionId && response.status in setOf(0x5d, 0x5c)

    /** Maps a cabinet index to the serial port role it is connected on. */
    private fun portRole(cabinetIndex: Int): PortRole? = when (cabinetIndex) {
        // Cabinet indexes 0..2 correspond to temperature addresses 1..3, so address 2 maps to
        // SECONDARY. Any other index yields null, and callers turn that into an unsupported plan.
        0 -> PortRole.MAIN
        1 -> PortRole.SECONDARY
        2 -> PortRole.TERTIARY
        else -> null
    }

    /** Resolve a channel number to the fixed serial-bank address. */
    private fun springAddress(channel: Int, boardCapacity: Int): SpringAddress? {
        // A capacity of 0 means unset and falls back to 60. Any other value must lie in 1..90,
        // otherwise the address is null.
        val capacity = if (boardCapacity == 0) {
            DEFAULT_BOARD_CAPACITY
        } else {
            boardCapacity.takeIf { it in 1..MAX_BOARD_CAPACITY } ?: return null
        }
        val mapped = CHANNEL_MAPPING.resolve(channel.toString(), capacity) ?: return null
        // Converts the mapping's board index to a zero-based cabinet index. For example,
        // boardIndex 2 with localChannel 15 gives cabinet 1 and vendorCoilId 115.
        val cabinetIndex = mapped.boardIndex - 1
        // The board group is always the default group, so banks differ only in port role and local
        // slot.
        return SpringAddress(
            cabinetIndex = cabinetIndex,
            vendorCoilId = cabinetIndex * 100 + mapped.localChannel,
            boardGroup = DEFAULT_BOARD_GROUP_ID, localSlot = mapped.localChannel, portRole = mapped.portRole
        )
    }

    /**
     * Goes through channelNo first, so non-numeric or out-of-range text yields null before any
     * mapping is tried.
     */
    private fun springAddress(channel: String, boardCapacity: Int): SpringAddress? =
        channelNo(channel)?.let { springAddress(it, boardCapacity) }

    /** Reads the temperature over the port belonging to the given address. */
    private fun temperaturePlan(address: Int): CommandPlan {
        // Address 1..3 selects the port, but the frame itself is always built for group 0. Only
        // the port distinguishes the cabinets.
        val portRole = portRole(address - 1) ?: return CommandPlan.unsupported()
        val frame = ZjTcnSdSpringCodec.readTemperature(DEFAULT_BOARD_GROUP_ID) ?: return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(FrameToSend(hex = frame, portRole = portRole))
        )
    }

    /**
     * Copies the raw status and drop-check fields and adds the codec's derived error code.
     */
    private fun toDataStatus(response: ZjTcnSdSpringResponse) = ComDataBean.DataStatus().apply {
        protocolStateCode = response.status
        protocolDetectionCode = response.dropCheck
        protocolCode = ZjTcnSdSpringCodec.errorCode(response)
    }

    /**
     * Returns bare hex without port roles. Version reads, light reads, unlisted commands and
     * invalid channels or addresses all give an empty list, because listOfNotNull drops null
     * frames.
     */
    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            is MainBoardCommand.ReadSpring -> {
                val parsed = springAddress(command.channel, command.boardCapacity)
                val frame = parsed?.let {
                    ZjTcnSdSpringCodec.query(it.boardGroup, it.localSlot)
                }
                listOfNotNull(frame)
            }
            MainBoardCommand.ReadVersion -> emptyList()
            MainBoardCommand.Restart -> listOfNotNull(ZjTcnSdSpringCodec.reset())
            MainBoardCommand.LightOpen -> listOfNotNull(ZjTcnSdSpringCodec.setLight(enabled = true))
            MainBoardCommand.LightClose -> listOfNotNull(ZjTcnSdSpringCodec.setLight(enabled = false))
            MainBoardCommand.LightRead -> emptyList()
            MainBoardCommand.ReadTemp -> listOfNotNull(ZjTcnSdSpringCodec.readTemperature())
            is MainBoardCommand.ReadTempAddress -> {
                // The address is only range-checked here. It is not encoded in the frame, and this
                // path carries no port.
                val frame = command.address.takeIf { it in 1..MAX_CABINET_PORTS }?.let {
                    ZjTcnSdSpringCodec.readTemperature(DEFAULT_BOARD_GROUP_ID)
                }
                listOfNotNull(frame)
            }
            else -> emptyList()
        }
    }

    /**
     * Returns true if any frame decoded from the accumulated passive buffer is a connection reply.
     */
    override fun isValidPassiveFrame(hexData: String?): Boolean =
        passiveDecoder.append(hexData).any(::isConnectionResponse)

    override fun parseVersion(hexData: String?): ComDataBean.Version? {
        return null
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        val response = ZjTcnSdSpringCodec.decodeResponse(hexData)
        // Only status 0x5d is taken as a temperature reading; any other status, or an undecodable
        // frame, gives null.
        if (response == null || response.status != 0x5d) return null
        return ComDataBean.Temp().apply {
            // Group 0 becomes address 1. The low byte of info is read as signed, so 0xFB gives -5
            // and 0x19 gives 25.
            address = response.boardGroup + 1
            cabinetTemp = response.info.toByte().toInt()
        }
    }

    override fun parseTemperatures(hexData: String?, address: Int?): List<ComDataBean.Temp> {
        // A non-null caller address overrides the decoded one. Since replies on this board come
        // from group 0, the decoded address would otherwise always be 1.
        val temp = parseTemp(hexData)?.also { it.address = address ?: it.address }
        return listOfNotNull(temp)
    }

    /**
     * Unlike parseTemp, this applies no status filter; any decodable response becomes a
     * DataStatus.
     */
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        ZjTcnSdSpringCodec.decodeResponse(hexData)?.let(::toDataStatus)

    /**
     * Returns null for every context.
     */
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        return null
    }

    /**
     * Returns 1 only for status 0x5d. Any other status, or an undecodable frame, returns -1.
     */
    override fun parseLight(hexData: String?): Int {
        val response = ZjTcnSdSpringCodec.decodeResponse(hexData) ?: return -1
        return if (response.status == 0x5d) 1 else -1
    }

    /**
     * The result is the codec's error code for the decoded reply, or -1 when nothing decodes.
     */
    override fun parseOpenResult(hexData: String?): Int =
        parseSpring(hexData)?.protocolCode ?: -1

    override fun buffersConnectionFrames(): Boolean = true

    /**
     * This plan and the local-connect plan are identical. Each call resets expectedConnectionId.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan {
        return connectionVerifyPlan()
    }

    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        return connectionVerifyPlan()
    }

    /**
     * Only the single step built by connectionVerifyPlan, index 0, is accepted.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean {
        if (step != DEFAULT_BOARD_GROUP_ID) return false
        return connectionDecoder.append(hexData).any(::isConnectionResponse)
    }
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> {
            // Each link in this chain can yield null: a bad channel, a bad capacity, or either
            // frame failing to build. Any null turns the whole result into an unsupported plan.
            // The query frame goes first because of HANDSHAKE_THEN_COMMAND, and the timeout is
            // 30000 + 1000 = 31000 ms.
            val target = channelNo(command.channel)
                ?.let { channel ->
                    springAddress(channel, command.boardCapacity)?.let { address ->
                        ZjTcnSdSpringCodec.query(address.boardGroup, address.localSlot)
                            ?.let { query ->
                                ZjTcnSdSpringCodec.ship(
                                    address.boardGroup, address.localSlot, command.tcnConfig.shipCheck
                                )?.let { ship ->
                                    CommandPlan(listOf(
                                        FrameToSend(query, address.portRole),
                                        FrameToSend(ship, address.portRole)
                                    ), SendMode.HANDSHAKE_THEN_COMMAND,
                                        ResponseMode.STREAM_STATE, VEND_TIMEOUT_MS + SPRING_QUERY_TIMEOUT_MS).apply {
                                        // Attaches the original channel text, the parsed number,
                                        // the resolved addressing and the shipCheck flag to the
                                        // plan.
                                        runtimeData = ZjTcnSdSpringOperation(
                                            command.channel,
                                            channel,
                                            address.cabinetIndex,
                                            address.vendorCoilId,
                                            address.localSlot,
                                            address.boardGroup,
                                            address.portRole,
                                            command.tcnConfig.shipCheck
                                        )
                                    }
                                }
                            }
                    }
                }
            target ?: CommandPlan.unsupported()
        }
        is MainBoardCommand.ReadSpring -> {
            // Mirrors encode's ReadSpring path but also carries the bank's port role.
            val parsed = springAddress(command.channel, command.boardCapacity)
            val frame = parsed?.let {
                ZjTcnSdSpringCodec.query(it.boardGroup, it.localSlot)
            }
            if (parsed != null && frame != null) {
                CommandPlan(frames = listOf(FrameToSend(frame, parsed.portRole)))
            } else {
                CommandPlan.unsupported()
            }
        }
        MainBoardCommand.ReadTemp -> {
            // A plain temperature read means address 1, which is the MAIN port.
            temperaturePlan(1)
        }
        is MainBoardCommand.ReadTempAddress -> {
            temperaturePlan(command.address)
        }
        else -> {
            // Fallback to default implementation for unsupported commands
            super.plan(command)
        }
    }

    override fun readTempsPlan(maxAddress: Int): CommandPlan {
        // maxAddress is capped at 3, and a value of 0 or below gives an empty range and an
        // unsupported plan. For example, maxAddress 5 yields frames for MAIN, SECONDARY and
        // TERTIARY.
        val targets = (1..maxAddress.coerceAtMost(MAX_CABINET_PORTS)).toList()
        if (targets.isEmpty()) return CommandPlan.unsupported()

        val frames = targets.map { address ->
            val frame = ZjTcnSdSpringCodec.readTemperature(DEFAULT_BOARD_GROUP_ID)
                ?: return CommandPlan.unsupported()
            val portRole = portRole(address - 1) ?: return CommandPlan.unsupported()
            FrameToSend(frame, portRole = portRole, delayAfterMs = 200)
        }

        // A single frame is sent DIRECT; two or three frames, each followed by a 200 ms delay, are
        // sent as DIRECT_SEQUENCE.
        val mode = if (frames.size == 1) {
            SendMode.DIRECT
        } else {
            SendMode.DIRECT_SEQUENCE
        }

        return CommandPlan(frames = frames, sendMode = mode)
    }

    /**
     * Reports that vend status is not polled for any context.
     */
    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = false

    companion object {
        const val DRIVER_ID = "zj_tcn_sd"
        /**
         * This also serves as the bank size of CHANNEL_MAPPING, and as the capacity used when a
         * command gives 0.
         */
        const val DEFAULT_BOARD_CAPACITY = 60
        const val MAX_BOARD_CAPACITY = 90
        /**
         * 270 equals 3 ports × 90, the maximum board capacity.
         */
        const val MAX_SLOT = 270
        private const val MAX_CABINET_PORTS = 3

        const val VEND_TIMEOUT_MS = 30000L
        const val SPRING_QUERY_TIMEOUT_MS = 1000L
        /**
         * Every frame and every connection check on this board uses this group.
         */
        private const val DEFAULT_BOARD_GROUP_ID = 0
        private const val CONNECTION_PROBE_SLOT = 1
        const val CONNECTION_VERIFY_ATTEMPTS = 3
        const val CONNECTION_VERIFY_RETRY_INTERVAL_MS = 500L
        const val CONNECTION_VERIFY_TIMEOUT_MS = 2000L

        /**
         * Built once with a bank size of 60 across 3 ports, while springAddress passes each
         * command's own capacity to resolve.
         */
        val CHANNEL_MAPPING = ChannelMappingPolicy.multiPortBank(
            bankSize = DEFAULT_BOARD_CAPACITY,
            maxBoards = MAX_CABINET_PORTS,
            notes = "Fixed-size serial banks; displayed channel equals the hardware address within each bank"
        )
    }
}

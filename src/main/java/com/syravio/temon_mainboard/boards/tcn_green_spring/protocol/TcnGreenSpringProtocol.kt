/*
 * Adapts one spring-vending main board to the MainBoardProtocol contract: commands become
 * CommandPlans or hex frames built by TcnGreenSpringCommandBuilder, and replies are read by
 * feeding hex chunks into TcnGreenSpringFrameDecoder instances kept apart by purpose. Temperature
 * replies are matched to queries: onTemperatureQuerySent records a deadline for an address,
 * parseTemperatures consumes one deadline per accepted frame, and expired deadlines are purged on
 * each access. Starting a vend plan wipes all temperature tracking. The temperature maps are
 * shared between callers and are only touched under temperatureLock.
 */
package com.syravio.temon_mainboard.boards.tcn_green_spring.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.TcnHardwareConfig
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.ArrayDeque

/**
 * The constructor flag turns on ship checking for every vend, whatever the hardware config says.
 */
public class TcnGreenSpringProtocol(
    private val shipCheck: Boolean = false
) : MainBoardProtocol {

    public companion object {
        public const val DRIVER_ID: String = "tcn_green_spring"
        public const val VEND_TIMEOUT_MS: Long = 30_000L
        /**
         * Added to the vend plan timeout when ship checking is on, giving 38,000 ms instead of
         * 35,000 ms.
         */
        public const val SHIP_CHECK_COOLDOWN_MS: Long = 3_000L
        public const val QUERY_TIMEOUT_MS: Long = 5_000L
        /**
         * How long a sent temperature query waits for its reply before its deadline is dropped.
         */
        private const val TEMPERATURE_RESPONSE_TIMEOUT_MS: Long = 5_000L

        /**
         * Every accepted reply frame must carry this address, even when the port maps to cabinet 2
         * or 3.
         */
        private const val DEFAULT_ADDRESS: Int = 0
        /**
         * Bounds both the addresses readTempsPlan covers and the addresses parseTemperatures
         * accepts.
         */
        private const val MAX_PORTS: Int = 3
        /**
         * Values inside the range but listed in the set are still rejected before the first valid
         * reading.
         */
        private val VALID_INITIAL_TEMPERATURE_RANGE = -60..99
        private val INVALID_INITIAL_TEMPERATURES = setOf(-9, -11, -21)
    }

    /**
     * Each stream has its own decoder, so partial bytes buffered for one purpose never join frames
     * of another.
     */
    private val verificationDecoder = TcnGreenSpringFrameDecoder()
    private val passiveDecoder = TcnGreenSpringFrameDecoder()
    private val springDecoder = TcnGreenSpringFrameDecoder()
    /**
     * Set once and never cleared, so the initial filter applies only until the first accepted
     * reading.
     */
    private var hasValidTemperature: Boolean = false

    private val temperatureLock = Any()
    /**
     * Created lazily per address and reset and removed once that address has no pending queries.
     */
    private val temperatureDecoders = mutableMapOf<Int, TcnGreenSpringFrameDecoder>()

    // Per address: deadlines of temperature queries still awaiting a reply.
    private val pendingTemperatureResponses = mutableMapOf<Int, ArrayDeque<Long>>()

    override fun buffersConnectionFrames(): Boolean = true

    /**
     * Both decoders are reset so bytes left from an earlier connection cannot satisfy this
     * verification.
     */
    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        verificationDecoder.reset()
        passiveDecoder.reset()
        return SwitchVerifyPlan.weak(
            listOf(TcnGreenSpringCommandBuilder.readTemp())
        )
    }

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean {
        return when (step) {
            // Bytes may accumulate across calls; verification passes once any decoded frame has
            // address 0.
            0 -> verificationDecoder.append(hexData).any { it.address == DEFAULT_ADDRESS }
            else -> false
        }
    }

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.ReadTemp -> temperaturePlan(1)
        is MainBoardCommand.ReadTempAddress -> temperaturePlan(command.address)
        is MainBoardCommand.ReadSpring -> portSelectedPlan(command.channel)
        is MainBoardCommand.OpenChannel -> vendPlan(
            channel = command.channel,
            shipCheck = shouldShipCheck(command.tcnConfig)
        )
        else -> super.plan(command)
    }

    /**
     * For example, maxAddress 5 is clamped to 3 and yields frames for MAIN, SECONDARY and
     * TERTIARY. A value of 0 is clamped to one frame but still gets DIRECT_SEQUENCE, since only
     * exactly 1 selects DIRECT.
     */
    override fun readTempsPlan(maxAddress: Int): CommandPlan {
        val command = TcnGreenSpringCommandBuilder.readTemp()
        val frames = (1..maxAddress.coerceIn(1, MAX_PORTS)).toList().map { address ->
            val role = portRole(address)
            FrameToSend(command, role, 200L)
        }
        return CommandPlan(frames, if (maxAddress == 1) SendMode.DIRECT else SendMode.DIRECT_SEQUENCE)
    }

    /**
     * Both temperature commands encode to the same frame, because the address only selects the
     * port role in plans. A channel the builder rejects yields an empty list.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.ReadTemp,
        is MainBoardCommand.ReadTempAddress ->
            single(TcnGreenSpringCommandBuilder.readTemp())
        is MainBoardCommand.ReadSpring ->
            maybe(TcnGreenSpringCommandBuilder.readSpring(command.channel))
        is MainBoardCommand.OpenChannel ->
            maybe(
                TcnGreenSpringCommandBuilder.openChannel(
                    command.channel,
                    shouldShipCheck(command.tcnConfig)
                )
            )
        is MainBoardCommand.LightOpen ->
            single(TcnGreenSpringCommandBuilder.light(true))
        is MainBoardCommand.LightClose ->
            single(TcnGreenSpringCommandBuilder.light(false))
        is MainBoardCommand.ReadHumidity ->
            emptyList()
        else ->
            emptyList()
    }

    /**
     * Returns -1 when the chunk completes no status frame for address 0.
     */
    override fun parseOpenResult(hexData: String?): Int =
        parseSpring(hexData)?.protocolStateCode ?: -1

    /**
     * Only the first address-0 frame is used; any later frames decoded from the same chunk are
     * dropped.
     */
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        springDecoder.append(hexData)
            .firstOrNull { it.address == DEFAULT_ADDRESS }
            ?.toStatus()

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        parseTemperatures(hexData, DEFAULT_ADDRESS + 1).firstOrNull()

    /**
     * Example: address 2 has two pending deadlines and the chunk decodes three address-0 frames,
     * so two frames are read, the third is skipped and the entry is removed. A frame that
     * toTempOrNull rejects still uses up a deadline.
     */
    override fun parseTemperatures(hexData: String?, address: Int?): List<ComDataBean.Temp> {
        if (address == null || address !in 1..MAX_PORTS) return emptyList()
        synchronized(temperatureLock) {
            removeExpiredTemperatureReads(address)
            val pendingReads = pendingTemperatureResponses[address] ?: return emptyList()
            val decoder = temperatureDecoders.getOrPut(address) {
                TcnGreenSpringFrameDecoder()
            }
            val temperatures = mutableListOf<ComDataBean.Temp>()
            for (frame in decoder.append(hexData)) {
                if (frame.address != DEFAULT_ADDRESS || pendingReads.isEmpty()) continue
                pendingReads.removeFirst()
                frame.toTempOrNull(address)?.let(temperatures::add)
            }
            if (pendingReads.isEmpty()) {
                pendingTemperatureResponses.remove(address)
            }
            return temperatures
        }
    }

    /**
     * This must run before the reply is parsed, or parseTemperatures finds no pending read and
     * returns nothing. CUSTOM ports are not tracked.
     */
    internal fun onTemperatureQuerySent(role: PortRole) {
        val address = when (role) {
            PortRole.MAIN -> 1
            PortRole.SECONDARY -> 2
            PortRole.TERTIARY -> 3
            PortRole.CUSTOM -> return
        }
        // Deadlines come from a monotonic clock, so each address queue stays in ascending order.
        val dueAt = monotonicMs() + TEMPERATURE_RESPONSE_TIMEOUT_MS
        synchronized(temperatureLock) {
            removeExpiredTemperatureReads(address)
            pendingTemperatureResponses
                .getOrPut(address) { ArrayDeque() }
                .addLast(dueAt)
        }
    }

    /**
     * This board yields no light state or version, so these parsers always report nothing.
     */
    override fun parseLight(hexData: String?): Int = -1

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun isValidPassiveFrame(hexData: String?): Boolean =
        passiveDecoder.append(hexData).any { it.address == DEFAULT_ADDRESS }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    /**
     * False here means vend progress arrives as streamed state rather than polled status.
     */
    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = false

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        null

    /**
     * Pending temperature queries are discarded first. The plan reads spring status and then opens
     * the channel on the same port, and if either builder returns null the whole plan is
     * unsupported.
     */
    private fun vendPlan(channel: String, shipCheck: Boolean = this.shipCheck): CommandPlan {
        clearTemperatureState()
        val preRead = TcnGreenSpringCommandBuilder.readSpring(channel) ?: return CommandPlan.unsupported()
        val open = TcnGreenSpringCommandBuilder.openChannel(channel, shipCheck) ?: return CommandPlan.unsupported()
        val role = portRole(channel)
        return CommandPlan(
            frames = listOf(
                FrameToSend(preRead, role),
                FrameToSend(open, role)
            ),
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            responseMode = ResponseMode.STREAM_STATE,
            timeoutMs = (if (shipCheck) SHIP_CHECK_COOLDOWN_MS else 0L) + 35_000L
        )
    }

    private fun portSelectedPlan(channel: String): CommandPlan {
        val command = TcnGreenSpringCommandBuilder.readSpring(channel) ?: return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(FrameToSend(command, portRole(channel))),
            sendMode = SendMode.PORT_SELECTED,
            responseMode = ResponseMode.STREAM_STATE
        )
    }

    /**
     * Addresses outside 1..3 give an unsupported plan instead of falling back to MAIN.
     */
    private fun temperaturePlan(address: Int): CommandPlan {
        if (address !in 1..MAX_PORTS) return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(FrameToSend(TcnGreenSpringCommandBuilder.readTemp(), portRole(address))),
            sendMode = SendMode.PORT_SELECTED
        )
    }

    /**
     * Ship checking is on if either the constructor flag or the sanitized hardware config enables
     * it.
     */
    private fun shouldShipCheck(config: TcnHardwareConfig?): Boolean {
        return shipCheck || TcnHardwareConfig.sanitized(config).shipCheck
    }

    private fun clearTemperatureState() {
        synchronized(temperatureLock) {
            pendingTemperatureResponses.clear()
            temperatureDecoders.values.forEach(TcnGreenSpringFrameDecoder::reset)
            temperatureDecoders.clear()
        }
    }

    /**
     * Because deadlines are ascending, the loop stops at the first one still in the future. A
     * deadline equal to now counts as expired. An emptied address also loses its decoder, so
     * half-received bytes are discarded.
     */
    private fun removeExpiredTemperatureReads(address: Int) {
        val pendingReads = pendingTemperatureResponses[address] ?: return
        val now = monotonicMs()
        while (pendingReads.isNotEmpty() && pendingReads.first() <= now) {
            pendingReads.removeFirst()
        }
        if (pendingReads.isEmpty()) {
            pendingTemperatureResponses.remove(address)
            temperatureDecoders.remove(address)?.reset()
        }
    }

    private fun monotonicMs(): Long {
        // Converts System.nanoTime to milliseconds, which are unaffected by changes to the wall
        // clock.
        return System.nanoTime() / 1_000_000L
    }

    private fun portRole(channel: String): PortRole {
        // Any board index other than 2 or 3, including unexpected ones, maps to MAIN.
        return when (TcnGreenSpringCommandBuilder.boardIndex(channel)) {
            2 -> PortRole.SECONDARY
            3 -> PortRole.TERTIARY
            else -> PortRole.MAIN
        }
    }

    private fun portRole(boardIndex: Int): PortRole {
        return when (boardIndex) {
            2 -> PortRole.SECONDARY
            3 -> PortRole.TERTIARY
            else -> PortRole.MAIN
        }
    }

    private fun single(command: String): List<String> = listOf(command)

    private fun maybe(command: String?): List<String> =
        command?.let { listOf(it) } ?: emptyList()

    /**
     * The frame's state, error and detail bytes become the protocol state, error and detection
     * codes.
     */
    private fun TcnGreenSpringFrame.toStatus(): ComDataBean.DataStatus {
        return ComDataBean.DataStatus().also { status ->
            status.protocolStateCode = state
            status.protocolCode = error
            status.protocolDetectionCode = detail
        }
    }

    // Until a first plausible reading arrives, out-of-range and sentinel values are dropped.
    private fun TcnGreenSpringFrame.toTempOrNull(cabinetAddress: Int): ComDataBean.Temp? {
        // The error byte is read as a signed cabinet temperature, so a raw 246 becomes -10 and
        // passes the initial checks.
        val cabinetTemperature = error.toByte()
        if (!hasValidTemperature) {
            if (
                cabinetTemperature.toInt() !in VALID_INITIAL_TEMPERATURE_RANGE ||
                cabinetTemperature.toInt() in INVALID_INITIAL_TEMPERATURES
            ) {
                return null
            }
            hasValidTemperature = true
        }
        return ComDataBean.Temp().also { temp ->
            temp.address = cabinetAddress
            temp.cabinetTemp = cabinetTemperature.toInt()
            temp.tmp1 = cabinetTemperature.toInt()
            // The detail byte is likewise read signed as the second reading.
            temp.tmp2 = detail.toByte().toInt()
        }
    }
}

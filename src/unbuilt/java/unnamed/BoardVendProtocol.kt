/*
 * Vending-board protocol that turns board-status and open-channel commands into hex frames and
 * recognises the board's replies. planCommand builds an open-channel frame with a fresh order code
 * and records it as the single pending vend under vendLock. matchVendResult later accepts only a
 * reply whose command byte, order code and channel match that record, then clears it. Version
 * replies are recognised through FrameDecoder4 in verification, passive-frame and version parsing,
 * each with its own PacketParser. Vend timeouts are the ship time plus a two-second buffer.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

class BoardVendProtocol(
    private val shipTime: Int = 8,
    private val orderCodeProvider: () -> String = { Companion.currentOrderCode() },
) : CommandProtocol {
    private val verificationDecoder = PacketParser()
    private val passiveDecoder = PacketParser()
    private val versionDecoder = PacketParser()
    private val springDecoder = PacketParser()
    private val vendLock = Any()
    private var activeVend: ActiveVend? = null

    init {
        // Ship time is the delay passed to the frame builder and also sets the timeout; a value
        // outside 0 to 20 throws IllegalArgumentException at construction.
        require(shipTime in 0..20)
    }

    private companion object {
        private const val TIMEOUT_BUFFER_SECONDS = 2
        private const val VALIDATION_ORDER_CODE = "00000000000000"
        private val orderCodeLock = Any()
        /**
         * Last order time handed out, shared by every instance through the companion and guarded
         * by orderCodeLock.
         */
        private var lastOrderTimeMs = 0L

        // Order codes have second resolution, so each one is at least a second after the last
        fun currentOrderCode(): String {
            val now = synchronized(orderCodeLock) {
                // Example: with last at 10_000 ms and the clock at 10_400 ms, this gives 11_000,
                // so two calls within one second still format to different codes.
                val timeMs = max(System.currentTimeMillis(), lastOrderTimeMs + 1000L)
                lastOrderTimeMs = timeMs
                timeMs
            }
            return SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date(now))
        }
    }

    // A null frame from the builder yields an empty list instead of a list holding null.
    private fun framesOf(frame: String?): List<String> = frame?.let { listOf(it) }.orEmpty()

    // The order code defaults to a fresh provider value; planCommand passes its own so that the
    // same code is both sent and recorded.
    private fun buildOrderCommand(command: Command.OpenChannel, orderCode: String = orderCodeProvider()): String? {
        return ShipCommands.buildCommand(
            channel = command.channel,
            strength = command.chType,
            lightType = command.lightType,
            delay = shipTime,
            orderCode = orderCode,
        )
    }

    // Building an open-channel frame here draws a new order code but records no pending vend, so
    // only replies to frames from planCommand can be matched.
    override fun buildFrames(command: Command): List<String> = when {
        command == Command.ReadBoardStatus -> listOf(ShipCommands.getVersion())
        command is Command.OpenChannel -> framesOf(buildOrderCommand(command))
        else -> emptyList()
    }

    override fun parseFrameInfo(hexData: String?): FrameInfo? = null

    override fun verifyStep(step: Int, hexData: String?): Boolean {
        // Only step 0 exists and any later step fails. Step 0 passes when some packet has 0x8F as
        // its fifth byte and also parses as a version reply.
        if (step != 0) return false

        return verificationDecoder.parsePackets(hexData).any { packet ->
            packet.fifthByte() == 0x8F &&
                FrameDecoder4.parseVersion(packet) != null
        }
    }

    override fun vendTimeoutMs(command: Command.OpenChannel): Long? {
        // The frame is built with the fixed validation order code only to check that the command
        // can be encoded, and null means no timeout. Example: shipTime 8 gives (8 + 2) * 1000 =
        // 10000 ms.
        val frame = ShipCommands.buildCommand(
            channel = command.channel,
            strength = command.chType,
            lightType = command.lightType,
            delay = shipTime,
            orderCode = VALIDATION_ORDER_CODE,
        ) ?: return null

        return (shipTime + TIMEOUT_BUFFER_SECONDS) * 1000L
    }

    override fun matchVendResult(hexData: String?, context: DecodeContext): DeviceInfo? {
        // Packets are parsed before vendLock is taken; only the comparison with the pending vend
        // runs under the lock.
        val packets = springDecoder.parsePackets(hexData)

        synchronized(vendLock) {
            val active = activeVend ?: return null
            return packets
                .asSequence()
                .filterNot { it.hex == active.requestHex }
                .mapNotNull { packet ->
                    val status = FrameDecoder4.parseFrame(packet) ?: return@mapNotNull null
                    status.takeIf {
                        // A reply needs the expected command byte, the recorded order code and
                        // channel, and context text equal to that channel number; text that is not
                        // an integer never matches.
                        packet.fifthByte() == active.responseCommand &&
                            it.orderCode == active.orderCode &&
                            it.status.channelNo == active.channel &&
                            context.text.trim().toIntOrNull() == active.channel
                    }
                }
                .firstOrNull()
                ?.status
                ?.also { activeVend = null }
        }
    }

    override fun parseResultCode(hexData: String?): Int = -1

    override fun handshakeCommands(): PayloadList = PayloadList.empty()

    override fun versionQueryCommands(): PayloadList = PayloadList.of(listOf(ShipCommands.getVersion()))

    override fun planCommand(command: Command): Response2 {
        if (command is Command.OpenChannel) {
            // One order code is drawn and used for both the frame and the pending record, which
            // lets matchVendResult pair the reply with this request.
            val orderCode = orderCodeProvider()
            // If the frame cannot be built, the earlier pending vend stays in place and an empty
            // plan is returned.
            val frame = buildOrderCommand(command, orderCode) ?: return Response2.empty()

            synchronized(vendLock) {
                // Replaces any earlier pending vend, so only the latest request can be matched.
                // Channel type 2 expects response command 0x50 and any other type expects 0x60.
                // The channel must be integer text after trimming, or toInt throws
                // NumberFormatException.
                activeVend = ActiveVend(
                    channel = command.channel.trim().toInt(),
                    responseCommand = if (command.chType == 2) 0x50 else 0x60,
                    orderCode = orderCode,
                    requestHex = frame,
                )
            }
            // The timeout equals what vendTimeoutMs returns for the same ship time.
            return Response2.ofSingle(frame).copy(
                timeoutMs = (shipTime + TIMEOUT_BUFFER_SECONDS) * 1000L,
                sendMode = PlanType.QUEUED_POLLING,
                responseMode = StateFlag.STREAM_STATE,
            )
        }

        return super.planCommand(command)
    }

    // A frame counts as passive when a packet parses as a version reply, or when it fails the
    // motor-frame check yet still decodes to a header.
    override fun isPassiveFrame(hexData: String?): Boolean =
        passiveDecoder.parsePackets(hexData).any { packet ->
            FrameDecoder4.parseVersion(packet) != null ||
                (!FrameDecoder4.isMotorFrameValid(packet) &&
                    FrameDecoder4.toHeader(packet) != null)
        }

    // Returns -1 when the hex cannot be parsed.
    override fun parseProtocolCode(hexData: String?): Int = FrameDecoder4.parseHex(hexData)?.protocolCode ?: -1

    // Shares springDecoder with matchVendResult and returns the header of the first packet that
    // decodes to one.
    override fun parseDeviceInfo(hexData: String?): DeviceInfo? =
        springDecoder.parsePackets(hexData).firstNotNullOfOrNull(FrameDecoder4::toHeader)

    override fun supportsVendTracking(): Boolean = true

    override fun parseVersion(hexData: String?): ParsedText? =
        versionDecoder.parsePackets(hexData).firstNotNullOfOrNull(FrameDecoder4::parseVersion)

    // Expected reply for the single pending vend; requestHex is the sent frame, kept so that it
    // can be skipped among incoming packets.
    data class ActiveVend(
        val channel: Int,
        val responseCommand: Int,
        val orderCode: String,
        val requestHex: String,
    )
}

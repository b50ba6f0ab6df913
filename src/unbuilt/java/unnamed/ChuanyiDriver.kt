/*
 * Builds hex command strings for channel commands and reads board replies through two separate
 * FrameDecoder instances: one checks the handshake in checkStep, the other pulls the protocol code
 * in decodeResult. The start plan and the initial plan are the same single handshake step. An
 * OpenChannel request waits for the handshake, then sends its command, with a 15-second timeout.
 * The remaining parsing hooks return fixed values (-1, false or null).
 */
package unnamed

class ChuanyiDriver : BoardProtocol {
    /**
     * This decoder is used only by checkStep, and springDecoder only by decodeResult, so each path
     * decodes input with its own instance.
     */
    private val verificationDecoder = FrameDecoder()
    private val springDecoder = FrameDecoder()

    override fun getBoardCode(hexData: String?): Int {
        // Gives -1 whenever decodeResult returns null, that is, when no decoded frame yields a
        // protocol code.
        return decodeResult(hexData)?.protocolCode ?: -1
    }

    override fun decodeResult(hexData: String?): ProtocolInfo? {
        // Takes the code from the first frame for which FrameParser returns a non-null value. If
        // no frame gives one, the method returns null.
        val verified = springDecoder.decode(hexData).firstNotNullOfOrNull { frame ->
            FrameParser.protocolCodeOf(frame)
        } ?: return null

        // The same decoded code is stored in both fields
        return ProtocolInfo().apply {
            protocolCode = verified
            protocolStateCode = verified
        }
    }

    override fun buildSendRequest(command: DeviceCommand): CommandPlan {
        return when (command) {
            is DeviceCommand.OpenChannel -> {
                // Only the first encoded string is used. If the channel is not an integer,
                // encodeCommand returns an empty list and the result is CommandPlan.empty().
                encodeCommand(command).firstOrNull()
                    ?.let { base ->
                        CommandPlan.ofSingle(base).copy(
                            responseMode = TransmissionMode.HANDSHAKE_THEN_COMMAND,
                            sendMode = StreamAckType.STREAM_STATE,
                            timeoutMs = 15_000L
                        )
                    }
                    ?: CommandPlan.empty()
            }

            else -> super.buildSendRequest(command)
        }
    }

    override fun getStartCommands(): SwitchVerifyPlan {
        return SwitchVerifyPlan.fromSteps(
            storages = listOf(DeviceCommands.handshake())
        )
    }

    override fun getInitialCommands(): SwitchVerifyPlan {
        // Returns the same plan as getStartCommands, so both initial setup and start send only the
        // handshake.
        return getStartCommands()
    }

    override fun encodeCommand(command: DeviceCommand): List<String> {
        return when (command) {
            is DeviceCommand.OpenChannel -> {
                // The channel is trimmed before parsing, so " 12 " becomes 12. A non-numeric
                // channel gives an empty list instead of throwing.
                command.channel.trim().toIntOrNull()
                    ?.let(DeviceCommands::vend)
                    ?.let { listOf(it) }
                    ?: emptyList()
            }

            is DeviceCommand.ReadSpring -> {
                command.channel.trim().toIntOrNull()
                    ?.let(DeviceCommands::queryChannel)
                    ?.let { listOf(it) }
                    ?: emptyList()
            }

            else -> emptyList()
        }
    }

    override fun checkStep(step: Int, hexData: String?): Boolean {
        return when (step) {
            // Only step 0 is checked, and it passes if any decoded frame is verified. Every other
            // step number returns false.
            0 -> verificationDecoder.decode(hexData).any(FrameParser::isVerified)
            else -> false
        }
    }

    override fun parseFaultCode(hexData: String?): Int = -1

    override fun isAcknowledged(hexData: String?): Boolean = false

    override fun usesHandshake(): Boolean = true

    override fun parseExtra(hexData: String?): ExtraInfo? = null

    override fun parseRecord(hexData: String?): DeviceTemperature? = null

    override fun decodeContext(hexData: String?, context: Context2): ProtocolInfo? = null

    companion object {
        const val DRIVER_ID = "chuanyi"
    }
}

/*
 * Turns MainBoardCommand values into hex frames for boards at addresses 1 to 4, and parses hex
 * replies back into ComDataBean results. Outbound, each raw frame comes from Adh814eCommandBuilder
 * and then passes through encodeFrame, which wraps it with Adh814eFrameCodec only when the
 * instance is encrypted. Inbound, rawInbound normalizes and unwraps the text, and findFrame then
 * locates a CRC-checked frame by its command byte. The instance keeps one piece of state, the
 * desired relay mask per address: relay-changing commands update it while they are being encoded,
 * and every later poll to that address carries it again. Commands this board does not handle
 * encode to an empty list, and several plans report unsupported.
 */
package com.syravio.temon_mainboard.boards.adh814e.protocol

import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815Parser
import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.OnboardTempConfig
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.Locale
import kotlin.random.Random

/**
 * encrypted selects wrapped framing in both directions. seedProvider is called once per outbound
 * frame and by default gives 0 to 255.
 */
class Adh814eProtocol(
    private val encrypted: Boolean = false,
    private val seedProvider: () -> Int = { Random.nextInt(0, 256) }
) : MainBoardProtocol {

    companion object {
        /**
         * State code set on the DataStatus when a 5-byte command-5 reply matches the vend target
         * address.
         */
        const val START_FAILURE_STATE = 3
        /**
         * Relay bits inside the poll mask. RELAY_MASK limits stored masks to these three bits.
         */
        const val RELAY_MASK = 0x07
        const val RELAY_FAN = 0x01
        const val RELAY_COMPRESSOR = 0x02
        const val RELAY_LIGHT = 0x04
        /**
         * switchIndex values accepted by switch. Index 2 has no relay and encodes nothing.
         */
        const val SWITCH_FAN = 0
        const val SWITCH_COMPRESSOR = 1
        const val SWITCH_LIGHT = 3
        /**
         * Offset of the temperature byte within the payload, which is the frame's eleventh byte
         * once the address and command bytes are counted.
         */
        const val TEMPERATURE_PAYLOAD_INDEX = 8
        const val MAX_CONTROL_ADDRESS = 4
        const val DEFAULT_BOARD_CAPACITY = 100
        const val CONFIG_FRAME_DELAY_MS = 200L
        val CONTROL_ADDRESS_RANGE = 1..MAX_CONTROL_ADDRESS
        val VEND_ADDRESS_RANGE = 1..3
        /**
         * Status frame sizes in bytes, counting address, command and two CRC bytes. Even the
         * shortest, 13, leaves a 9-byte payload, which is enough to reach index 8.
         */
        val STATUS_FRAME_LENGTHS = intArrayOf(13, 14, 16)
    }

    // Last relay mask chosen for each resolved address. A missing entry counts as 0, meaning all
    // relays off.
    private val desiredRelayByAddress = mutableMapOf<Int, Int>()

    // Each branch yields raw frames that are then encoded one by one, so an encrypted instance
    // wraps every frame with its own seed. The light and switch branches change
    // desiredRelayByAddress during encoding, before anything is sent.
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.ReadVersion -> listOf(Adh814eCommandBuilder.readVersion())

        is MainBoardCommand.ReadSpring -> listOf(
            Adh814eCommandBuilder.poll(
                targetAddress(command.channel, command.boardCapacity),
                desiredRelayMask(targetAddress(command.channel, command.boardCapacity)),
            ),
        )

        is MainBoardCommand.OpenChannel -> maybe(openChannel(command))

        MainBoardCommand.Restart -> listOf(Adh814eCommandBuilder.restart())

        MainBoardCommand.OpenDeviceDoor -> emptyList()

        is MainBoardCommand.OpenSwitch -> switch(command.switchIndex, command.address, command.type)

        MainBoardCommand.OpenMachineDoor,
        MainBoardCommand.CloseMachineDoor,
        is MainBoardCommand.OpenLock,
        is MainBoardCommand.CloseLock,
        MainBoardCommand.LightRead,
        is MainBoardCommand.ReadHumidity,
        is MainBoardCommand.ReadTemps,
        is MainBoardCommand.WriteAdh815RunMode,
        is MainBoardCommand.WriteAdh815Temp,
        is MainBoardCommand.WriteChannelPrices,
        is MainBoardCommand.WriteChannelInventories,
        is MainBoardCommand.OpenAdh815MergedChannel,
            -> emptyList()

        // Sets or clears the light bit for each of addresses 1 to 4 and returns one poll frame per
        // address, in that order.
        MainBoardCommand.LightOpen -> updateAllRelays(RELAY_LIGHT, true)

        MainBoardCommand.LightClose -> updateAllRelays(RELAY_LIGHT, false)

        is MainBoardCommand.ReadTempAddress -> if (command.address in CONTROL_ADDRESS_RANGE) {
            listOf(poll(command.address))
        } else {
            emptyList()
        }

        // ReadTemp always polls address 1 and carries that address's current relay mask.
        MainBoardCommand.ReadTemp -> listOf(poll(1))

        is MainBoardCommand.ReadAdh815Config -> if (command.address in CONTROL_ADDRESS_RANGE) {
            listOf(Adh814eCommandBuilder.openConfig(command.address))
        } else {
            emptyList()
        }

        is MainBoardCommand.WriteAdh815Config -> maybe(
            Adh814eCommandBuilder.writeConfig(
                address = command.address,
                item = command.item,
                value = command.value,
            ),
        )
    }.map(::encodeFrame)

    // Builds one light frame per requested address in 1 to 4, each followed by a 200 ms pause.
    // Other addresses are dropped, and if none remain the plan is unsupported. Building the plan
    // already records the new light bits.
    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan {
        val lightCommands = enabledByAddress
            .filterKeys { address -> address in CONTROL_ADDRESS_RANGE }
            .map { (address, enabled) ->
                FrameToSend(
                    hex = encodeFrame(updateRelay(address, RELAY_LIGHT, enabled)),
                    delayAfterMs = CONFIG_FRAME_DELAY_MS,
                )
            }
        return if (lightCommands.isEmpty()) {
            CommandPlan.unsupported()
        } else {
            CommandPlan(lightCommands, SendMode.DIRECT_SEQUENCE)
        }
    }

    override fun parseOpenResult(hexData: String?): Int = Adh815Parser.parseOpenResult(rawInbound(hexData))

    override fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? {
        // Config replies use command byte 48 in a 5-byte frame, so the payload is a single byte,
        // and that byte becomes motorThresholdScale.
        val frame = findFrame(rawInbound(hexData), 48, intArrayOf(5)) ?: return null
        val codes = payload(frame)
        if (codes.size != 1) return null
        return ComDataBean.Adh815Config().apply {
            address = frame.take(2).toInt(16)
            motorThresholdScale = codes[0]
        }
    }

    // Light state is not read from this board, so every input gives -1.
    override fun parseLight(hexData: String?): Int = -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val frame = findFrame(rawInbound(hexData), 3, STATUS_FRAME_LENGTHS) ?: return null
        return parseStatusFrame(frame)
    }

    // Matches a reply to the channel in context. Example: channel 105 with capacity 100 gives
    // address 104 / 100 + 1 = 2 and board index 104 % 100 = 4. A capacity of 0 or less falls back
    // to 100.
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        val channelNo = context.channel.trim().toIntOrNull() ?: return null
        val data = rawInbound(hexData) ?: return null
        val boardCapacity = context.boardCapacity
            .takeIf { capacity -> capacity > 0 }
            ?: DEFAULT_BOARD_CAPACITY
        val targetAddress = (channelNo - 1) / boardCapacity + 1
        val boardIndex = (channelNo - 1) % boardCapacity

        // A 5-byte command-5 frame from the target address with a nonzero code is reported as a
        // start failure and takes precedence. Otherwise the search moves on to a status frame.
        findFrame(data, 5, intArrayOf(5))
            ?.let { frame ->
                val address = frame.take(2).toIntOrNull(16) ?: -1
                val code = payload(frame).firstOrNull()?.takeIf { value -> value > 0 }
                // Channel 0 would give address 1 and index -1 through integer division, so the
                // positivity check is what rejects it.
                if (channelNo.isPositive() && address == targetAddress && code != null) {
                    return ComDataBean.DataStatus().apply {
                        protocolStateCode = START_FAILURE_STATE
                        protocolCode = code
                        this.channelNo = channelNo
                    }
                }
            }

        val frame = findFrame(data, 3, STATUS_FRAME_LENGTHS) ?: return null
        val codes = payload(frame)
        if (codes.size < 3) return null

        val address = frame.take(2).toIntOrNull(16) ?: -1
        val returnedIndex = codes.getOrNull(1) ?: -1
        // The second payload byte echoes the index on the board. The frame is accepted only when
        // both it and the address match, so a reply for another channel gives null.
        if (channelNo.isPositive() && address == targetAddress && returnedIndex == boardIndex) {
            return parseStatusFrame(frame)?.apply { this.channelNo = channelNo }
        }
        return null
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        val frame = findFrame(rawInbound(hexData), 3, STATUS_FRAME_LENGTHS) ?: return null
        val codes = payload(frame)
        if (codes.size <= TEMPERATURE_PAYLOAD_INDEX) return null

        // The byte is read as signed, so 0xFB gives -5.
        val temperature = codes[TEMPERATURE_PAYLOAD_INDEX].toByte().toInt()
        val address = frame.take(2).toIntOrNull(16) ?: -1
        return ComDataBean.Temp().apply {
            this.address = address
            cabinetTemp = temperature.toInt()
            // Only addresses 1 to 3 have their own field. Address 4 fills cabinetTemp alone.
            when (address) {
                1 -> tmp1 = temperature
                2 -> tmp2 = temperature
                3 -> tmp3 = temperature
                else -> Unit
            }
        }
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        Adh815Parser.parseVersion(rawInbound(hexData))

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan =
        CommandPlan.unsupported()

    // Verification just sends the encoded version read, as a weak plan.
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(encode(MainBoardCommand.ReadVersion))

    // Restart frames go out to addresses 4, 3, 2 and 1 in that order, each encoded separately.
    override fun vendTimeoutRecovery(context: VendCommandContext): List<String> =
        CONTROL_ADDRESS_RANGE.reversed().map { address -> Adh814eCommandBuilder.restart(address).withFrameCodec() }

    // Some replies ask for an interface restart: an open result of 3 from Adh815Parser, or a
    // status frame whose first payload byte is 2. These are answered with the same descending
    // restart sequence as vendTimeoutRecovery, and any other reply gets no answer.
    override fun passiveAcks(hexData: String?): List<String> {
        val data = rawInbound(hexData) ?: return emptyList()
        val statusFrame = findFrame(data, 3, STATUS_FRAME_LENGTHS)
        val openResult = Adh815Parser.parseOpenResult(data)
        val statusRequestsRestart = statusFrame?.let(::payload)?.firstOrNull() == 2
        val shouldRestartInterface = openResult == 3 ||
            statusRequestsRestart
        if (!shouldRestartInterface) return emptyList()

        return CONTROL_ADDRESS_RANGE.reversed().map { address ->
            Adh814eCommandBuilder.restart(address).withFrameCodec()
        }
    }

    // A type of 1 turns the relay on, and any other value turns it off.
    private fun switch(switchIndex: Int, address: Int, type: Int): List<String> {
        val relay = when (switchIndex) {
            SWITCH_FAN -> RELAY_FAN
            SWITCH_COMPRESSOR -> RELAY_COMPRESSOR
            SWITCH_LIGHT -> RELAY_LIGHT
            else -> return emptyList()
        }
        if (address !in CONTROL_ADDRESS_RANGE) return emptyList()
        return listOf(updateRelay(address, relay, type == 1))
    }

    private fun updateAllRelays(relay: Int, enabled: Boolean): List<String> =
        CONTROL_ADDRESS_RANGE.map { address ->
            updateRelay(address, relay, enabled)
        }

    // Applies one bit to the stored mask and returns the poll frame that carries it. Example: a
    // stored 0x03 with RELAY_LIGHT on gives 0x07, and then RELAY_FAN off gives 0x06. The mask is
    // stored under the resolved address, which is the key that polls read.
    private fun updateRelay(address: Int, relay: Int, enabled: Boolean): String {
        val target = Adh814eCommandBuilder.resolveAddress(address)
        val baseMask = desiredRelayMask(target)
        val nextMask = if (enabled) {
            baseMask or relay
        } else {
            baseMask and relay.inv()
        }
        desiredRelayByAddress[target] = nextMask and RELAY_MASK
        return Adh814eCommandBuilder.poll(target, nextMask)
    }

    private fun poll(address: Int): String =
        Adh814eCommandBuilder.poll(address, desiredRelayMask(address))

    // Public so callers can see the mask the next poll will send. It is 0 when nothing was set.
    fun desiredRelayMask(address: Int): Int = desiredRelayByAddress[address] ?: 0

    private fun openChannel(command: MainBoardCommand.OpenChannel): String? =
        Adh814eCommandBuilder.openChannel(command.channel, command.boardCapacity)

    // Reads the address from the first byte of the raw open-channel frame. A null frame, or an
    // address outside 1 to 3, falls back to 1.
    private fun targetAddress(channel: String, boardCapacity: Int): Int =
        Adh814eCommandBuilder.openChannel(channel, boardCapacity)
            ?.take(2)
            ?.toIntOrNull(16)
            ?.takeIf { address -> address in VEND_ADDRESS_RANGE }
            ?: 1

    // Scans byte-aligned offsets for a frame whose second byte equals command. It tries each
    // length in order and returns the first candidate whose CRC checks out. Odd-length text is
    // rejected, and text shorter than three bytes gives an empty scan range.
    private fun findFrame(hexData: String?, command: Int, lengths: IntArray): String? {
        val data = hexData ?: return null
        if (data.length % 2 != 0) return null
        for (index in 0..data.length - 6 step 2) {
            // Despite its name, this value is the command byte, not an address.
            val address = data.substring(index + 2, index + 4).toIntOrNull(16) ?: continue
            if (address != command) continue
            for (length in lengths) {
                val end = index + length * 2
                if (end > data.length) continue
                val candidate = data.substring(index, end)
                if (candidate.hasValidCrc()) return candidate
            }
        }
        return null
    }

    private fun parseStatusFrame(frame: String): ComDataBean.DataStatus? {
        val payload = payload(frame)
        if (payload.size < 3) return null
        return ComDataBean.DataStatus().apply {
            protocolStateCode = payload[0]
            protocolCode = payload[2]
        }
    }

    // Drops the address and command bytes at the front and the two CRC bytes at the end, then
    // turns each remaining hex pair into a value from 0 to 255.
    private fun payload(frame: String): IntArray =
        frame.substring(4, frame.length - 4)
            .chunked(2)
            .map { byte -> byte.toInt(16) }
            .toIntArray()

    private fun Int.isPositive(): Boolean = this > 0

    // Each call draws a new seed, so two encodings of the same raw frame can differ.
    private fun encodeFrame(raw: String): String =
        if (encrypted) Adh814eFrameCodec.wrap(raw, seedProvider()) else raw

    private fun String.withFrameCodec(): String = encodeFrame(this)

    // Whitespace is removed and the text is uppercased before the checks. In encrypted mode only
    // text starting with 5AA5 is accepted, and it is unwrapped. In plain mode such text is
    // refused, and anything else passes through as is.
    private fun rawInbound(hexData: String?): String? {
        val normalized = hexData
            ?.replace("\\s".toRegex(), "")
            ?.uppercase(Locale.ROOT)
            ?: return null
        return when {
            normalized.startsWith("5AA5", ignoreCase = false) ->
                if (encrypted) Adh814eFrameCodec.unwrap(normalized) else null
            encrypted -> null
            else -> normalized
        }
    }

    // CRC16 is computed over all but the last two bytes and compared, ignoring case, with those
    // two bytes as hex. Bad hex or any other exception counts as invalid.
    private fun String.hasValidCrc(): Boolean =
        runCatching {
            CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(dropLast(4))))
                .equals(takeLast(4), ignoreCase = true)
        }.getOrDefault(false)

    // Turns an optional frame into a list of zero or one frames.
    private fun maybe(frame: String?): List<String> = frame?.let(::listOf).orEmpty()
}

/*
 * Adapts the shared Aucma board protocol to a board that sends poll frames, with host frames going
 * out as replies to those polls. Inbound bytes from connectAcks and passiveAcks are rebuilt into
 * frames in stickyBytes. Each frame gets an ack, an idle poll reply, or the next host frame
 * waiting in pollQueue. Encoding an OpenChannel arms the vend state (pendingVend,
 * unackedVendFrame, vendBytes). Poll replies then send and resend that vend frame, and parseSpring
 * reads the result from bytes gathered while the vend is pending. Most config, temperature and
 * parsing calls go straight to the wrapped AucmaProtocol.
 */
package com.syravio.temon_mainboard.boards.aucma_jpgk.protocol

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.boards.aucma.protocol.AucmaFrames
import com.syravio.temon_mainboard.boards.aucma.protocol.AucmaProtocol
import com.syravio.temon_mainboard.core.ChannelInventory
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.OnboardTempConfig
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import unnamed.StoragePaths
import com.syravio.temon_mainboard.runtime.indexOfAtByte

/**
 * capacity caps the channel numbers laneOf accepts, and never above 100 because bcdChannelByte
 * rejects more. flowProvider supplies the trade number written into vend frames, and nowMs is the
 * millisecond clock used for vend resend timing; both are injectable.
 */
class AucmaJpgkProtocol(
    private val capacity: Int = 100,
    private val flowProvider: () -> Int = { nextFlow() },
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val shared: AucmaProtocol = AucmaProtocol(1, capacity)
) : MainBoardProtocol {

    // Set once a clear-all-faults frame has been queued, so repeated fault reports queue it only
    // once; a 0x78 frame resets it.
    @Volatile
    private var faultClearedSinceReset = false
    // True from encoding an OpenChannel until vendStatus reads a result code other than 1 or a
    // 0x7C report. While it is true, parseSpring skips the shared parser and fault clearing is
    // held back.
    @Volatile
    private var pendingVend = false
    // The vend frame last built by encode, kept for resending until the board answers; null once
    // any clearing path runs.
    @Volatile
    private var unackedVendFrame: String? = null
    // Resends done for unackedVendFrame, capped at MAX_VEND_ACK_RETRIES.
    @Volatile
    private var unackedVendRetries = 0
    // When unackedVendFrame last went out in a poll reply; 0 means it has not been sent yet, which
    // keeps the resend timer off.
    @Volatile
    private var unackedVendSentAtMs = 0L
    // Raw inbound bytes saved only while a vend is pending; vendStatus consumes whole frames from
    // here.
    private val vendBytes = ArrayDeque<Byte>()
    // Carries partial frames between collectAcks calls, so frames split across reads still parse.
    private val stickyBytes = ArrayDeque<Byte>()
    // Host frames waiting for the next ready poll; each goes out once, in order, without
    // duplicates.
    private val pollQueue = ArrayDeque<String>()

    override fun connectAcks(hexData: String?): List<String> = collectAcks(hexData)
    // Unlike connectAcks, passive data also feeds the vend buffer, so parseSpring can later read a
    // pending vend's result.
    override fun passiveAcks(hexData: String?): List<String> = collectAcks(hexData).also { rememberForVend(hexData) }
    override fun buffersConnectionFrames(): Boolean = shared.buffersConnectionFrames()

    internal fun acceptStatus(hexData: String?) {
        shared.acceptStatus(hexData)
    }

    internal fun currentSnapshot(): AucmaProtocol.DeviceSnapshot? = shared.currentSnapshot()

    override fun actionPlan(action: JsonObject): CommandPlan = shared.actionPlan(action)
    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        shared.boardLightConfigPlan(enabledByAddress)
    override fun easyTouchEnvironmentConfigPlan(config: EasyTouchEnvironmentConfig): CommandPlan =
        shared.easyTouchEnvironmentConfigPlan(config)
    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan = shared.onboardTempConfigPlan(config)
    override fun runModeConfigPlan(runModeByAddress: Map<Int, Int>): CommandPlan =
        shared.runModeConfigPlan(runModeByAddress)
    override fun readTempsPlan(maxAddress: Int): CommandPlan = CommandPlan.unsupported()

    // OpenChannel resets vend tracking. Inventory and price writes drop channels that laneOf
    // rejects, so the result may be shorter than the request.
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> listOfNotNull(vendFrame(command)).also {
            if (it.isNotEmpty()) {
                synchronized(vendBytes) {
                    // Old bytes are dropped so vendStatus reads only replies to this vend.
                    vendBytes.clear()
                }
                pendingVend = true
                unackedVendFrame = it.first()
                // 0 keeps pollReplyForReady from resending before the frame has first gone out.
                unackedVendSentAtMs = 0L
                unackedVendRetries = 0
            }
        }
        is MainBoardCommand.WriteChannelInventories -> command.inventories.mapNotNull { inventory ->
            laneOf(inventory.channel)?.let { jpgkInventoryFrame(it, inventory.quantity) }
        }
        is MainBoardCommand.WriteChannelPrices -> command.prices.mapNotNull { price ->
            laneOf(price.channel)?.let { jpgkPriceFrame(it, price.priceCents) }
        }
        // Temperature and version reads have no host frame here.
        MainBoardCommand.ReadVersion,
        MainBoardCommand.ReadTemp,
        is MainBoardCommand.ReadTemps,
        is MainBoardCommand.ReadTempAddress -> emptyList()
        else -> shared.encode(command)
    }

    // Every supported plan is queued for polling. Inventory and price plans fail as a whole when
    // any entry could not be encoded, and their timeout grows with the frame count, e.g. 3 frames
    // give 15000 ms.
    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> encode(command).takeIf { it.isNotEmpty() }?.let {
                queued(it, VEND_TIMEOUT_MS).apply { runtimeData = "aucma_vend" }
            } ?: CommandPlan.unsupported()
            is MainBoardCommand.WriteChannelInventories -> encode(command).takeIf { it.size == command.inventories.size }
                ?.let { queued(it, QUERY_TIMEOUT_MS * it.size) } ?: CommandPlan.unsupported()
            is MainBoardCommand.WriteChannelPrices -> encode(command).takeIf { it.size == command.prices.size }
                ?.let { queued(it, QUERY_TIMEOUT_MS * it.size) } ?: CommandPlan.unsupported()
            MainBoardCommand.ReadVersion,
            MainBoardCommand.ReadTemp,
            is MainBoardCommand.ReadTemps,
            is MainBoardCommand.ReadTempAddress -> CommandPlan.unsupported()
            else -> shared.plan(command)
        }
    }

    // Falls back to naming the board by the directive of the first report or poll frame, e.g. 0x7A
    // gives AUCMA-JPGK-7A.
    override fun parseVersion(hexData: String?): ComDataBean.Version? {
        shared.parseVersion(hexData)?.let { return it }
        val bytes = AucmaFrames.split(hexData).mapNotNull { AucmaFrames.bytes(it) }
        val command = bytes.firstOrNull {
            it.getOrNull(4) in BOARD_REPORT_DIRECTIVES || isPollRequest(it)
        } ?: return null
        return ComDataBean.Version().apply {
            Version = "AUCMA-JPGK-%02X".format(command[4])
        }
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = shared.parseTemp(hexData)
    override fun parseHumidity(hexData: String?): ComDataBean.Humidity? = shared.parseHumidity(hexData)
    override fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? = shared.parseAdh815Config(hexData)
    override fun parseLight(hexData: String?): Int = shared.parseLight(hexData)

    override fun parseTemperatures(hexData: String?, address: Int?): List<ComDataBean.Temp> =
        shared.parseTemperatures(hexData, address)

    // -1 when no vend status could be read.
    override fun parseOpenResult(hexData: String?): Int {
        return parseSpring(hexData)?.protocolCode ?: -1
    }

    // While a vend is pending, only vendStatus may report. A null from it stays null rather than
    // letting the shared parser read the same bytes.
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        return vendStatus(
            hexData,
            requestedChannel = null
        ) ?: if (pendingVend) null else shared.parseSpring(hexData)
    }

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        return vendStatus(hexData, requestedChannel = context.channel)
            ?: if (pendingVend) null else shared.parseSpring(hexData, context)
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()
    override fun localConnectVerifyPlan(): SwitchVerifyPlan = switchVerifyPlan()
    override fun encodeSwitchVerifyCommands(): List<String> = shared.encodeSwitchVerifyCommands()
    override fun vendPlanTimeoutMs(command: MainBoardCommand.OpenChannel): Long = VEND_TIMEOUT_MS
    // Only the first verify step is checked, and any recognised board frame counts as an answer.
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && (parseVersion(hexData) != null || hasValidBoardFrame(hexData))
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        parseSwitchVerifyResponse(step, hexData)
    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = false
    override fun isValidPassiveFrame(hexData: String?): Boolean = hasValidBoardFrame(hexData) ||
        super.isValidPassiveFrame(hexData)
    override fun vendTimeoutRecovery(context: VendCommandContext): List<String> =
        shared.vendTimeoutRecovery(context)

    // Returns the first problem found, or null when every quantity fits one byte and every channel
    // is a valid lane.
    override fun validateInventories(inventories: List<ChannelInventory>): String? {
        for (inventory in inventories) {
            if (inventory.quantity !in 0..0xFF) return "invalid channel inventory quantity"
            if (laneOf(inventory.channel) == null) return "invalid channel=${inventory.channel}"
        }
        return null
    }

    // Duplicates are skipped, so a frame queued twice before a poll is sent only once.
    internal fun enqueuePollCommand(frame: String) {
        synchronized(pollQueue) {
            if (!pollQueue.contains(frame)) pollQueue.addLast(frame)
        }
    }

    // Removing the tracked vend frame also stops its resends.
    internal fun removePollCommand(frame: String): Boolean {
        if (frame.isNotEmpty() && frame == unackedVendFrame) {
            unackedVendFrame = null
            unackedVendSentAtMs = 0L
            unackedVendRetries = 0
        }
        return synchronized(pollQueue) { pollQueue.remove(frame) }
    }

    // Appends the bytes, cuts frames out of the buffer one by one, and returns the replies in
    // frame order. A frame starts at the inbound marker, its fourth byte is the length, and it
    // spans that length plus 4 bytes. Incomplete frames stay buffered for the next call.
    private fun collectAcks(hexData: String?): List<String> {
        val incoming = hexBytes(hexData)
        if (incoming.isEmpty()) return emptyList()
        synchronized(stickyBytes) {
            stickyBytes.addAll(incoming)
            // The buffer keeps only the newest 512 bytes.
            while (stickyBytes.size > MAX_PENDING_BYTES) stickyBytes.removeFirst()

            val result = ArrayList<String>()
            var sawFrameError = false

            while (stickyBytes.isNotEmpty()) {
                val buffer = stickyBytes.toHex()
                val start = buffer.indexOfAtByte("FE55EF")
                if (start < 0) {
                    // The last two bytes are kept because they may be the start of a marker split
                    // across reads.
                    while (stickyBytes.size > 2) stickyBytes.removeFirst()
                    break
                }
                // start is a character offset in the hex text, so half of it is the count of bytes
                // before the marker.
                repeat(start / 2) {
                    if (stickyBytes.isNotEmpty()) stickyBytes.removeFirst()
                }

                val aligned = stickyBytes.toHex()
                if (aligned.length < 8) break
                val declaredLength = aligned.substring(6, 8).toIntOrNull(16) ?: break
                // A length under 2 cannot hold a directive; dropping one byte moves the search
                // past this marker.
                if (declaredLength < 2) {
                    stickyBytes.removeFirst()
                    continue
                }
                // Example: length byte 03 gives (3 + 4) * 2 = 14 hex characters, which matches the
                // layout hostFrame builds with a one-byte body.
                val totalChars = (declaredLength + 4) * 2
                if (aligned.length < totalChars) break
                val frame = aligned.substring(0, totalChars)
                repeat(frame.length / 2) {
                    if (stickyBytes.isNotEmpty()) stickyBytes.removeFirst()
                }

                // A frame that AucmaFrames.bytes rejects is already removed from the buffer; its
                // only effect is that the reply list starts with a reject frame.
                val bytes = AucmaFrames.bytes(frame)
                if (bytes == null) {
                    sawFrameError = true
                    continue
                }
                // The directive is the fifth byte; directives not listed get no reply.
                when (bytes.getOrNull(4)) {
                    0x76 -> {
                        // A poll whose sixth byte is 1 gets the idle reply, and any other 0x76
                        // frame that is not a poll gets none. Both cases end resending of the vend
                        // frame.
                        if (!isPollReadyForCommand(bytes)) {
                            if (isPollRequest(bytes)) {
                                clearUnackedVend()
                                result += POLL_IDLE_RESPONSE
                            } else {
                                clearUnackedVend()
                            }
                        } else {
                            // A ready poll takes the next queued frame or a vend resend; null
                            // leaves the poll unanswered.
                            pollReplyForReady()?.let(result::add)
                        }
                    }
                    0xA0 -> AucmaFrames.authReply(bytes)?.let(result::add)
                    0x73, 0x79, 0x7B, 0x7D -> result += sendAckFrame(bytes[4])
                    0x78 -> {
                        faultClearedSinceReset = false
                        result += sendAckFrame(bytes[4])
                        // After this report the fault flag is reset and a resume frame waits for
                        // the next ready poll.
                        enqueuePollCommand(RESUME_SALE_FRAME)
                    }
                    0x7C -> {
                        clearUnackedVend()
                        result += sendAckFrame(bytes[4])
                    }
                    0x7A -> {
                        result += sendAckFrame(bytes[4])
                        // Faults are cleared at most once per 0x78 report and never during a vend.
                        if (!faultClearedSinceReset && !pendingVend && hasChannelFaultBits(bytes)) {
                            faultClearedSinceReset = true
                            enqueuePollCommand(CLEAR_ALL_FAULTS_FRAME)
                        }
                    }
                }
            }
            // Put first so the reject goes out before any other reply.
            if (sawFrameError) result.add(0, AucmaFrames.checksumReject())
            return result.toList()
        }
    }

    // Checks bytes from the seventh up to, but not including, the last one; frames of 7 bytes or
    // fewer report no faults.
    private fun hasChannelFaultBits(bytes: IntArray): Boolean {
        if (bytes.size <= 7) return false
        return (6 until bytes.lastIndex).any { bytes[it] != 0 }
    }

    // A sale is non-cash when paymentType is null or not 0, and then sends price 0. A cash sale
    // needs a priceCents within Int range, otherwise no frame is built.
    private fun vendFrame(command: MainBoardCommand.OpenChannel): String? {
        val lane = laneOf(command.channel) ?: return null
        val nonCash = command.paymentType == null || command.paymentType != 0
        val price = if (nonCash) {
            0
        } else {
            val requiredPrice = command.priceCents ?: return null
            if (requiredPrice !in 0..Int.MAX_VALUE.toLong()) return null
            requiredPrice.toInt()
        }
        return jpgkVendFrame(lane, price, flowProvider(), nonCash)
    }

    // Ignores data when no vend is pending, and keeps only the newest 512 bytes.
    private fun rememberForVend(hexData: String?) {
        if (!pendingVend) return
        val incoming = hexBytes(hexData)
        if (incoming.isEmpty()) return
        synchronized(vendBytes) {
            vendBytes.addAll(incoming)
            while (vendBytes.size > MAX_PENDING_BYTES) vendBytes.removeFirst()
        }
    }

    // Reads all complete frames from the vend buffer and returns the status from the last 0x76
    // result or 0x7C report among them, or null when there is none.
    private fun vendStatus(hexData: String?, requestedChannel: String?): ComDataBean.DataStatus? {
        if (!pendingVend) return null
        rememberForVend(hexData)
        val buffer = synchronized(vendBytes) { vendBytes.toHex() }
        val frames = AucmaFrames.split(buffer)
        if (frames.isEmpty()) return null
        val joined = frames.joinToString("")
        // Bytes up to the end of the split frames are removed. Example: 2 bytes of noise and then
        // a 10-byte frame give (4 + 20) / 2 = 12 bytes. If the joined text is not found, counting
        // starts at 0.
        val consumed = (maxOf(buffer.indexOf(joined), 0) + joined.length) / 2
        synchronized(vendBytes) {
            repeat(min(consumed, vendBytes.size)) { vendBytes.removeFirst() }
        }

        var status: ComDataBean.DataStatus? = null
        for (frame in frames) {
            val bytes = AucmaFrames.bytes(frame) ?: continue
            when (bytes.getOrNull(4)) {
                0x76 -> {
                    // Poll frames are not results.
                    if (isPollRequest(bytes)) continue
                    clearUnackedVend()
                    if (bytes.size < 6) continue
                    // A 7-byte result with code 0 counts as 1, which keeps the vend pending.
                    val code = bytes[5].let {
                        if (bytes.size == 7 && it == 0) 1 else it
                    }
                    if (code != 1) pendingVend = false
                    status = ComDataBean.DataStatus().apply {
                        this.protocolCode = code
                        this.protocolStateCode = 0x76
                        this.channelNo = requestedChannel?.toIntOrNull()
                    }
                }
                0x7C -> {
                    if (bytes.size <= 30) continue
                    clearUnackedVend()
                    // The 31st byte decides the code: 0 when that byte is zero, 0xF3 otherwise.
                    // Either way the vend ends.
                    val code = if (bytes[30] == 0) 0 else 0xF3
                    pendingVend = false
                    status = ComDataBean.DataStatus().apply {
                        this.protocolCode = code
                        this.protocolStateCode = 0x76
                        this.channelNo = requestedChannel?.toIntOrNull()
                    }
                }
            }
        }
        return status
    }

    private fun queued(frames: List<String>, timeout: Long): CommandPlan {
        if (frames.isEmpty()) return CommandPlan.unsupported()
        return CommandPlan.frames(frames).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
            timeoutMs = timeout
        )
    }

    // Chooses the reply to a ready poll: the next queued frame first, then a vend resend, then the
    // idle frame. Example: a frame sent at 1000 ms gets null at 1100, the idle frame at 1300, and
    // at 1400 a resend that restarts the clock. After three resends only idle frames follow.
    private fun pollReplyForReady(): String? {
        val queued = synchronized(pollQueue) {
            if (pollQueue.isEmpty()) null else pollQueue.removeFirst()
        }
        val vendFrame = unackedVendFrame
        if (queued != null) {
            // Sending the vend frame from the queue starts its resend clock.
            if (queued == vendFrame) unackedVendSentAtMs = nowMs()
            return queued
        }
        if (!pendingVend || vendFrame == null || unackedVendSentAtMs <= 0L) {
            return POLL_IDLE_RESPONSE
        }

        val sinceSend = nowMs() - unackedVendSentAtMs
        // Within 180 ms of a send, the poll gets no reply at all.
        if (sinceSend in 0 until VEND_POLL_QUIET_WINDOW_MS) return null
        // A clock running backwards gives a negative gap, which falls through to the idle frame.
        return if (sinceSend >= VEND_ACK_RETRY_MS && unackedVendRetries < MAX_VEND_ACK_RETRIES) {
            unackedVendRetries += 1
            unackedVendSentAtMs = nowMs()
            vendFrame
        } else {
            POLL_IDLE_RESPONSE
        }
    }

    private fun clearUnackedVend() {
        unackedVendFrame = null
        unackedVendSentAtMs = 0L
        unackedVendRetries = 0
    }

    // True when any frame has a report or verify directive or is a poll request.
    private fun hasValidBoardFrame(hexData: String?): Boolean {
        val bytes = AucmaFrames.split(hexData).mapNotNull { AucmaFrames.bytes(it) }
        if (bytes.isEmpty()) return false
        return bytes.any { it.getOrNull(4) in BOARD_VERIFY_DIRECTIVES || isPollRequest(it) }
    }

    // Odd-length or non-hex input yields no bytes at all rather than a partial list.
    private fun hexBytes(raw: String?): List<Byte> {
        val hex = raw?.filterNot(Char::isWhitespace)?.uppercase().orEmpty()
        if (hex.length % 2 != 0) return emptyList()
        return runCatching { hex.chunked(2).map { part -> part.toInt(16).toByte() } }.getOrDefault(emptyList())
    }

    // Accepts trimmed numbers from 1 to capacity, and never above 100.
    private fun laneOf(channel: String): Int? {
        val number = channel.trim().toIntOrNull() ?: return null
        return number.takeIf { it in 1..capacity && bcdChannelByte(it) != null }
    }

    private fun ArrayDeque<Byte>.toHex(): String = joinToString("") { "%02X".format(it.toInt() and 0xFF) }

    companion object {
        private const val QUERY_TIMEOUT_MS = 5_000L
        const val VEND_TIMEOUT_MS = 45_000L
        const val CONNECT_PASSIVE_DETECTION_MS = 12_000L
        const val POLL_IDLE_RESPONSE = "EF55FE0676000000007C"
        const val CLEAR_ALL_FAULTS_FRAME = "EF55FE06760C01FF0187"
        val RESUME_SALE_FRAME = AucmaFrames.pause(true)
        private const val MAX_PENDING_BYTES = 512
        private const val VEND_ACK_RETRY_MS = 350L
        private const val VEND_POLL_QUIET_WINDOW_MS = 180L
        private const val MAX_VEND_ACK_RETRIES = 3
        private val BOARD_REPORT_DIRECTIVES = setOf(0x73, 0x79, 0x7A, 0x7B, 0x7C, 0x7D)
        private val BOARD_VERIFY_DIRECTIVES = BOARD_REPORT_DIRECTIVES + setOf(0x78, 0x76)

        /**
         * Every instance that uses the default flowProvider shares this trade-number counter,
         * which starts from the persisted value.
         */
        private val flows = AtomicInteger(readFlow())

        /**
         * Builds EF55FE, then a length byte equal to the body size plus 2, the directive, the
         * body, and a checksum that is the low byte of the sum of length, directive and body.
         * Example: sendAckFrame(0x73) gives EF55FE03730076.
         */
        private fun hostFrame(directive: Int, body: ByteArray): String {
            val payload = ByteArray(body.size + 2)
            payload[0] = (body.size + 2).toByte()
            payload[1] = directive.toByte()
            body.copyInto(payload, 2)
            val checksum = payload.sumOf { it.toInt() and 0xFF } and 0xFF
            return "EF55FE${payload.toHex()}${"%02X".format(checksum)}"
        }

        private fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it.toInt() and 0xFF) }

        /** Packs the channel number into one BCD byte. */
        internal fun bcdChannelByte(channel: Int): Int? {
            // Only 1 to 100 are accepted. 100 wraps to 0x00, and the others put the tens digit in
            // the high nibble, e.g. 42 becomes 0x42.
            if (channel !in 1..100) return null
            val mapped = channel % 100
            return (mapped / 10 shl 4) or (mapped % 10)
        }

        /**
         * A poll is exactly 21 bytes, with 0x11 as its fourth byte and 0x76 as its directive.
         */
        internal fun isPollRequest(bytes: IntArray): Boolean {
            return bytes.size == 21 && bytes.getOrNull(3) == 0x11 && bytes.getOrNull(4) == 0x76
        }

        /**
         * Ready means any sixth byte except 1.
         */
        internal fun isPollReadyForCommand(bytes: IntArray): Boolean {
            return isPollRequest(bytes) && bytes.getOrNull(5) != 1
        }

        /**
         * The ack body is a single zero byte.
         */
        internal fun sendAckFrame(directive: Int): String = hostFrame(directive, byteArrayOf(0))

        /**
         * The quantity must fit one byte.
         */
        internal fun jpgkInventoryFrame(channel: Int, quantity: Int): String? {
            val lane = bcdChannelByte(channel) ?: return null
            if (quantity !in 0..0xFF) return null
            return hostFrame(
                directive = 0x76,
                body = byteArrayOf(
                    0x01,
                    0x01,
                    lane.toByte(),
                    quantity.toByte()
                )
            )
        }

        /**
         * The price goes out big-endian in two bytes, so it must be at most 0xFFFF; e.g. 250
         * becomes 00 FA.
         */
        internal fun jpgkPriceFrame(channel: Int, priceCents: Int): String? {
            val lane = bcdChannelByte(channel) ?: return null
            if (priceCents !in 0..0xFFFF) return null
            return hostFrame(
                directive = 0x76,
                body = byteArrayOf(
                    0x08,
                    0x01,
                    lane.toByte(),
                    0x00,
                    0x00,
                    (priceCents shr 8).toByte(),
                    priceCents.toByte()
                )
            )
        }

        /**
         * The flow goes into two bytes and must be 1 to 0xFFFF. The amount takes four big-endian
         * bytes and is 0 for non-cash sales, whose payment byte is 0x05 instead of 0x01.
         */
        internal fun jpgkVendFrame(channel: Int, priceCents: Int, flow: Int, nonCash: Boolean = true): String? {
            val lane = bcdChannelByte(channel) ?: return null
            if (priceCents !in 0..Int.MAX_VALUE || flow !in 1..0xFFFF) return null
            val amount = if (nonCash) 0 else priceCents
            return hostFrame(
                directive = 0x76,
                body = byteArrayOf(
                    0x05,
                    (flow shr 8).toByte(),
                    flow.toByte(),
                    0x01,
                    lane.toByte(),
                    0x01,
                    0x00,
                    0x00,
                    (amount shr 24).toByte(),
                    (amount shr 16).toByte(),
                    (amount shr 8).toByte(),
                    amount.toByte(),
                    0x01,
                    0x00,
                    (if (nonCash) 0x05 else 0x01).toByte(),
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00
                )
            )
        }

        /**
         * A missing file or bad content starts the counter at 0, so the first number handed out is
         * 1.
         */
        private fun readFlow(): Int = runCatching {
            File(StoragePaths.dataDir(), "aucma-jpgk-trade-flow.txt").readText().trim().toInt()
        }.getOrDefault(0)
        /**
         * Write failures are ignored, so the counter keeps running in memory only.
         */
        private fun writeFlow(flow: Int) {
            runCatching {
                File(StoragePaths.dataDir(), "aucma-jpgk-trade-flow.txt").apply {
                    parentFile?.mkdirs(); writeText(flow.toString())
                }
            }
        }

        /**
         * Retries until compareAndSet wins, so concurrent callers get distinct numbers; 0xFFFF
         * wraps to 1, never 0.
         */
        private fun nextFlow(): Int {
            while (true) {
                val previous = flows.get()
                val value = if (previous >= 0xFFFF) 1 else previous + 1
                if (flows.compareAndSet(previous, value)) {
                    writeFlow(value)
                    return value
                }
            }
        }
    }
}

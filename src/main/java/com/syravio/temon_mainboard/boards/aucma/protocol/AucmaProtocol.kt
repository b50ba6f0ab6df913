/*
 * Translates board commands into hex frames built by AucmaFrames, and turns inbound hex into vend
 * results, temperatures, version data and column settings. Inbound bytes go into two bounded
 * deques: pendingBytes for acknowledgement replies and vendBytes for vend parsing, so frames split
 * across calls can still be read whole. Volatile state learned from replies (detected main box,
 * enabled boxes, spring layout, drink channel count, door flag) changes how target maps a channel
 * number to a box and motor. A vend runs in order: OpenChannel sets pendingControl to 5, a 0x76
 * reply with code 1 sets awaitMoneyPoll, then 0x77 replies to poll frames report progress until a
 * state other than 1 clears both flags.
 */
package com.syravio.temon_mainboard.boards.aucma.protocol

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.ChannelInventory
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.SwitchVerifyRetryPolicy
import com.syravio.temon_mainboard.core.SwitchVerifyStep
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.core.VerificationLevel
import com.syravio.temon_mainboard.model.ComDataBean.DataStatus
import com.syravio.temon_mainboard.model.ComDataBean.Temp
import com.syravio.temon_mainboard.model.ComDataBean.Version
import java.io.File
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import unnamed.StoragePaths
import com.syravio.temon_mainboard.runtime.indexOfAtByte

/**
 * machineType picks the main box until a version reply sets detectedMainBox, capacity caps every
 * channel range, and flowProvider is called once for each vend frame that is actually built.
 */
class AucmaProtocol(
    private val machineType: Int = MACHINE_DRINK,
    private val capacity: Int = 100,
    private val flowProvider: () -> Int = { nextFlow() }
) : MainBoardProtocol {

    // Last known cabinet state. parseTemp rebuilds it from each 0x7D frame and carries stock and
    // faults over, while acceptStatus merges per-box bit maps keyed by box, then by channel label.
    data class DeviceSnapshot(
        val leftTemperature: Int,
        val rightTemperature: Int,
        val foodTemperature: Int,
        val flags: Int,
        val doorOpen: Boolean = false,
        val stock: Map<Int, Map<String, Boolean>> = emptyMap(),
        val faults: Map<Int, Map<String, Boolean>> = emptyMap()
    ) {
        /**
         * Each flag property tests one bit of flags, which parseTemp takes from frame byte 37. For
         * example, flags 0x41 makes leftCooling and rightHeating true and every other flag false.
         */
        val leftCooling: Boolean get() = flags and 0x01 != 0
        val lightAlwaysOn: Boolean get() = flags and 0x02 != 0
        val lightAuto: Boolean get() = flags and 0x04 != 0
        val leftHeating: Boolean get() = flags and 0x08 != 0
        val rightHeating: Boolean get() = flags and 0x40 != 0
        val rightCooling: Boolean get() = flags and 0x80 != 0
    }

    // Null until the first status, temperature or test-door update.
    @Volatile
    private var snapshot: DeviceSnapshot? = null
    // Holds raw bytes between acceptSticky calls. It is capped at MAX_PENDING_BYTES, oldest first,
    // and only touched while synchronized on itself.
    private val pendingBytes = ArrayDeque<Byte>()

    // Pairs the hex passed to one acceptSticky call with the complete 0x78 frame found in it.
    // parseVersion reads it once, and only when it receives the identical hex.
    @Volatile
    private var assembledReset: Pair<String, String>? = null

    // Set by parseVersion and takes precedence over machineType in target, springLabel and
    // statusBoxes.
    @Volatile
    private var detectedMainBox: Int? = null

    // Once true, target rejects every secondary box that is not in enabledBoxes.
    @Volatile
    private var columnSetReceived = false

    // Null unless the column-set reply gave a value in 1..100. When set, it narrows the drink
    // range below capacity.
    @Volatile
    private var drinkChannelCount: Int? = null

    // Box numbers 1..8 taken from the bit mask in the column-set reply.
    @Volatile
    private var enabledBoxes: Set<Int> = emptySet()

    // Selects the 48, 60 or 100 channel spring layout used by target, validCabinetLabel and
    // channelBits.
    @Volatile
    private var expandType = EXPAND_SPRING_48

    // 5 after OpenChannel and 8 after a price write. Only 5 lets parseSpring accept 0x76 replies.
    @Volatile
    private var pendingControl: Int? = null

    // Set when a 0x76 reply carries code 1. While it is set, moneyStatus reports 0x77 replies.
    @Volatile
    private var awaitMoneyPoll = false

    // Returns false only for channels that map to the drink box. Channels that cannot be mapped
    // return true.
    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean =
        boxOf(context.channel)?.let { it != BOX_DRINK } ?: true

    override fun connectAcks(hexData: String?): List<String> = acceptSticky(hexData)

    // Also copies the bytes into vendBytes, so a vend reply that arrives here is still seen by the
    // next parseSpring.
    override fun passiveAcks(hexData: String?): List<String> =
        acceptSticky(hexData).also { rememberForVend(hexData) }

    // Only 0x7B (stock) and 0x7A (fault) frames are used, and each replaces the earlier map for
    // the same box.
    fun acceptStatus(hexData: String?) {
        AucmaFrames.split(hexData).mapNotNull { AucmaFrames.bytes(it) }.forEach { frame ->
            when (frame.getOrNull(4)) {
                0x7B -> channelBits(frame)?.let { (box, bits) ->
                    snapshot = (snapshot ?: emptySnapshot()).copy(stock = snapshot?.stock.orEmpty() + (box to bits))
                }
                0x7A -> channelBits(frame)?.let { (box, bits) ->
                    snapshot = (snapshot ?: emptySnapshot()).copy(faults = snapshot?.faults.orEmpty() + (box to bits))
                }
            }
        }
    }

    // Gives -1 when no vend status can be produced.
    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.protocolCode ?: -1

    override fun parseSpring(hexData: String?): DataStatus? = parseSpring(hexData, requestedChannel = null)

    override fun parseSpring(hexData: String?, context: VendCommandContext): DataStatus? =
        parseSpring(hexData, context.channel)

    // Ответ 118 учитывается только при ожидании открытия (5), ответ 119 — как результат опроса оплаты.
    private fun parseSpring(hexData: String?, requestedChannel: String?): DataStatus? {
        // All buffered vend bytes are re-split on each call, and only bytes up to the end of the
        // last complete frame are dropped. For example, a 10-byte frame followed by 3 bytes of the
        // next frame consumes 10 bytes and keeps 3 for the next call.
        rememberForVend(hexData)
        val allHex = synchronized(vendBytes) { vendBytes.joinToString("") { "%02X".format(it.toInt() and 0xff) } }
        val frames = AucmaFrames.split(allHex)
        if (frames.isNotEmpty()) {
            val lastFrame = frames.last()
            val frameStart = allHex.lastIndexOf(lastFrame).coerceAtLeast(0)
            val consumedBytes = (frameStart + lastFrame.length) / 2
            synchronized(vendBytes) { repeat(consumedBytes.coerceAtMost(vendBytes.size)) { vendBytes.removeFirst() } }
        }
        // The fold keeps the last non-null status, so a later matching frame in the same buffer
        // overrides an earlier one, and unrecognised frames leave the previous result unchanged.
        return frames.mapNotNull { AucmaFrames.bytes(it) }.fold<IntArray, DataStatus?>(null) { last, frame ->
            when (frame.getOrNull(4)) {
                0x76 -> if (pendingControl == 5) controlStatus(frame, requestedChannel) else null
                0x77 -> moneyStatus(frame, requestedChannel)
                else -> null
            } ?: last
        }
    }

    // Only a checked 0x7D frame counts. acceptStatus runs before snapshot is read, so stock and
    // fault frames in the same hex are kept in the rebuilt snapshot.
    override fun parseTemp(hexData: String?): Temp? {
        val frame = frame(hexData, 0x7D) ?: return null
        acceptStatus(hexData)
        // A short frame returns null after acceptStatus has already merged any stock or fault
        // data.
        if (frame.size < 47) return null
        val current = snapshot
        // The three temperature bytes are read as signed values, and the door counts as open when
        // bit 2 (0x04) of byte 19 is set.
        snapshot = DeviceSnapshot(
            leftTemperature = signed(frame[40]),
            rightTemperature = signed(frame[41]),
            foodTemperature = signed(frame[42]),
            flags = frame[37],
            doorOpen = frame.size > 19 && frame[19] and 0x04 != 0,
            stock = current?.stock.orEmpty(),
            faults = current?.faults.orEmpty()
        )
        // Reports the left temperature as cabinetTemp, always with address 1.
        return Temp().apply {
            address = 1
            tmp1 = signed(frame[40])
            tmp2 = signed(frame[41])
            tmp3 = signed(frame[42])
            cabinetTemp = tmp1
        }
    }

    // Scans for FE55EF headers and cuts whole frames using the length byte. Reset frames are
    // stored, and every other valid frame may produce an authReply. Incomplete tails wait for the
    // next call.
    private fun acceptSticky(hexData: String?): List<String> {
        // compactHex is kept so the reset pair can be matched against this exact input later.
        val compactHex = hexData.orEmpty().filterNot(Char::isWhitespace).uppercase()
        val bytes = hexBytes(compactHex) ?: return emptyList()
        synchronized(pendingBytes) {
            pendingBytes += bytes
            // Dropping the oldest bytes keeps the newest data when the buffer overflows.
            while (pendingBytes.size > MAX_PENDING_BYTES) pendingBytes.removeFirst()
            val replies = mutableListOf<String>()
            var checksumInvalid = false
            while (pendingBytes.isNotEmpty()) {
                val buffer = pendingBytes.joinToString("") { "%02X".format(it.toInt() and 0xff) }
                // start is an offset into the hex text, and halving it gives the number of bytes
                // before the header to discard.
                val start = buffer.indexOfAtByte("FE55EF")
                if (start < 0) {
                    // Оставляем два последних байта на случай, если заголовок FE55EF пришёл по частям.
                    while (pendingBytes.size > 2) pendingBytes.removeFirst()
                    break
                }
                repeat(start / 2) { if (pendingBytes.isNotEmpty()) pendingBytes.removeFirst() }
                val current = pendingBytes.joinToString("") { "%02X".format(it.toInt() and 0xff) }
                if (current.length < 8) break
                // Byte 3 is the length, and a frame spans totalBytes + 4 bytes. For example, 0x05
                // means 9 bytes, or 18 hex characters.
                val totalBytes = current.substring(6, 8).toIntOrNull(16) ?: break
                // A length below 2 cannot form a frame, so one byte is dropped and the header
                // search resumes past it.
                if (totalBytes < 2) {
                    pendingBytes.removeFirst()
                    continue
                }
                val frameLength = (totalBytes + 4) * 2
                // An incomplete frame stays buffered until more bytes arrive.
                if (current.length < frameLength) break
                val consumed = current.take(frameLength)
                repeat(frameLength / 2) { if (pendingBytes.isNotEmpty()) pendingBytes.removeFirst() }
                // The bytes are already consumed when AucmaFrames.bytes returns null, so a
                // rejected frame is discarded and never retried.
                val frame = AucmaFrames.bytes(consumed)
                if (frame == null) {
                    checksumInvalid = true
                    continue
                }
                // A 0x78 frame gets no reply here and is only saved for parseVersion.
                if (frame[4] == 0x78) assembledReset = compactHex to consumed
                else AucmaFrames.authReply(frame)?.let(replies::add)
            }
            // One checksumReject goes first, however many frames failed.
            if (checksumInvalid) replies.add(0, AucmaFrames.checksumReject())
            return replies
        }
    }

    // Zero temperatures and flags with empty maps, used as the base for partial updates.
    private fun emptySnapshot() = DeviceSnapshot(0, 0, 0, 0)

    // ReadVersion sends the same reset and column-set pair as the switch verification plan.
    // OpenChannel sets pendingControl before building the frame, even if the channel cannot be
    // mapped. Inventory frames take the box from target but pass the parsed channel number itself
    // rather than the mapped column.
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.ReadTemp -> statusQueryFrames()
        is MainBoardCommand.ReadVersion -> listOf(AucmaFrames.reset(), AucmaFrames.columnSet())
        is MainBoardCommand.ReadSpring -> listOfNotNull(poll(command.channel))
        is MainBoardCommand.OpenChannel -> {
            pendingControl = 5
            listOfNotNull(vend(command.channel, command.priceCents, command.paymentType))
        }
        is MainBoardCommand.WriteChannelPrices -> {
            pendingControl = 8
            command.prices.mapNotNull { price ->
                target(price.channel)?.let { (box, column) -> AucmaFrames.price(box, column, price.priceCents) }
            }
        }
        is MainBoardCommand.WriteChannelInventories -> command.inventories.mapNotNull { inventory ->
            target(inventory.channel)?.let { (box, _) ->
                inventory.channel.trim().toIntOrNull()?.let { AucmaFrames.inventory(box, it, inventory.quantity) }
            }
        }
        else -> emptyList()
    }

    // assembledReset is cleared on every call, so a stored reset frame is usable only by the very
    // next call with the same hex. The hex is tried directly first, then the stored frame.
    override fun parseVersion(hexData: String?): Version? {
        val compactHex = hexData.orEmpty().filterNot(Char::isWhitespace).uppercase()
        val assembled = assembledReset
        assembledReset = null
        val continuation = assembled?.takeIf { it.first == compactHex }?.second
        val frame = resetBytes(hexData) ?: resetBytes(continuation) ?: return null
        if (frame.size < 6) return null
        // Payload length is byte 3 minus 2, capped by the bytes actually present, and value reads
        // payload bytes from offset 5, giving 0 beyond the end. For example, frame[3]=9 with a
        // 13-byte frame gives length 7.
        val length = minOf(frame[3] - 2, frame.size - 6).coerceAtLeast(0)
        fun value(index: Int) = if (index < length) frame[index + 5] else 0
        // Payload bytes 0 and 1 form a big-endian number, for example 0x01 and 0x02 give 0x0102.
        val compatibility = if (length >= 2) (value(0) shl 8) + value(1) else 0
        // Payload byte 5 equal to 1 selects the drink box, and any other value selects the spring
        // box. A payload of 5 bytes or fewer leaves detectedMainBox unchanged.
        if (length > 5) detectedMainBox = if (value(5) == 1) BOX_DRINK else BOX_SPRING
        return Version().apply {
            // For example, compatibility 0x0102 with payload bytes 2, 5 and 6 equal to 3, 1 and 0
            // gives "B0102-D03-M01-P00".
            Version = "B%04X-D%02X-M%02X-P%02X".format(
                compatibility,
                value(2),
                value(5),
                value(6)
            )
        }
    }

    // Step 0 also updates detectedMainBox through parseVersion, and step 1 fills the column
    // settings that target depends on.
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean = when (step) {
        0 -> parseVersion(hexData) != null
        1 -> acceptColumnSet(hexData)
        else -> false
    }

    // Two ordered steps, reset then column set, each allowing up to three attempts 600 ms apart.
    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan(
        VerificationLevel.STRONG,
        listOf(AucmaFrames.reset(), AucmaFrames.columnSet()).mapIndexed { step, command ->
            SwitchVerifyStep(step, command, retryPolicy = PROBE_RETRY_POLICY)
        }
    )

    // Returns the first problem found, or null. Quantities must fit one byte, and every channel
    // must map through target.
    override fun validateInventories(inventories: List<ChannelInventory>): String? = inventories.firstNotNullOfOrNull { inventory ->
        when {
            inventory.quantity !in 0..0xFF -> "invalid channel inventory quantity"
            target(inventory.channel) == null -> "invalid channel=${inventory.channel}"
            else -> null
        }
    }

    // Always -1, since light state is not parsed.
    override fun parseLight(hexData: String?): Int = -1

    // Queued plans get QUERY_TIMEOUT_MS per frame. A vend gets 20 s for the drink box and 45 s
    // otherwise, and is tagged VEND_COMMAND. A batch write becomes unsupported when any entry
    // fails to map, so partial batches are never sent.
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.ReadVersion -> queued(encode(command), QUERY_TIMEOUT_MS)
        is MainBoardCommand.ReadTemp -> statusQueryFrames().let { queued(it, it.size * QUERY_TIMEOUT_MS) }
        is MainBoardCommand.ReadTemps -> statusQueryFrames().let { queued(it, it.size * QUERY_TIMEOUT_MS) }
        is MainBoardCommand.OpenChannel -> queued(encode(command), if (boxOf(command.channel) == BOX_DRINK) VEND_TIMEOUT_MS else SPRING_VEND_TIMEOUT_MS).also {
            it.runtimeData = VEND_COMMAND
        }
        is MainBoardCommand.ReadSpring -> queued(encode(command), QUERY_TIMEOUT_MS)
        is MainBoardCommand.WriteChannelInventories -> encode(command).let { frames ->
            if (frames.size != command.inventories.size) CommandPlan.unsupported() else queued(frames, frames.size * QUERY_TIMEOUT_MS)
        }
        is MainBoardCommand.WriteChannelPrices -> encode(command).let { frames ->
            if (frames.size != command.prices.size) CommandPlan.unsupported() else queued(frames, frames.size * QUERY_TIMEOUT_MS)
        }
        else -> super.plan(command)
    }

    // Checks run in order: basic status, frames needing no channel, column and goods queries that
    // need an integer value, then actions that need a mappable channel. An unknown name or a
    // missing field falls through to unsupported.
    override fun actionPlan(action: JsonObject): CommandPlan {
        val name = action.get("action")?.asString
            ?: return CommandPlan.unsupported()
        if (name == "QUERY_BASIC_STATUS") return statusQueryFrames().let { queued(it, it.size * QUERY_TIMEOUT_MS) }
        val directFrame = when (name) {
            "QUERY_RECORD_INFO" -> AucmaFrames.recordInfo()
            "QUERY_SALE_INFO" -> AucmaFrames.saleInfo()
            "SYNC_TIME" -> AucmaFrames.time(Calendar.getInstance())
            "STOP_SALE" -> AucmaFrames.pause(false)
            "RESUME_SALE" -> AucmaFrames.pause(true)
            "REFUND" -> action.get("value")?.asInt?.let(AucmaFrames::refund)
            "QUERY_DEVICE_ERRORS" -> AucmaFrames.deviceErrorStatus()
            else -> null
        }
        directFrame?.let { return queued(listOf(it), QUERY_TIMEOUT_MS) }
        if (name == "QUERY_COLUMN_ERRORS") {
            return action.get("value")?.asInt?.let(AucmaFrames::columnErrorStatus)?.let { queued(listOf(it), QUERY_TIMEOUT_MS) }
                ?: CommandPlan.unsupported()
        }
        if (name == "QUERY_GOODS_STATUS") {
            return action.get("value")?.asInt?.let(AucmaFrames::goodsStatus)?.let { queued(listOf(it), QUERY_TIMEOUT_MS) }
                ?: CommandPlan.unsupported()
        }
        val channel = action.get("channel")?.asString
            ?: return CommandPlan.unsupported()
        val (box, column) = target(channel) ?: return CommandPlan.unsupported()
        return when (name) {
            "TEST_CHANNEL" -> {
                // Тест канала допускается только при открытой двери.
                if (snapshot?.doorOpen != true) return CommandPlan.unsupported()
                queued(listOfNotNull(AucmaFrames.test(box, column, nextTestFlow())), QUERY_TIMEOUT_MS)
            }
            "SET_CHANNEL_ENABLED" -> action.get("value")?.asInt?.let { value ->
                AucmaFrames.channelEnabled(box, column, value == 1)?.let { queued(listOf(it), QUERY_TIMEOUT_MS) }
            } ?: CommandPlan.unsupported()
            "CLEAR_FAULT" -> {
                // Two frames with amounts 1 and 2 are required, and a plan is built only when both
                // exist.
                val frames = listOf(1, 2).mapNotNull { amount -> AucmaFrames.clearFault(box, column, amount) }
                if (frames.size == 2) queued(frames, QUERY_TIMEOUT_MS * 2) else CommandPlan.unsupported()
            }
            "SET_GOODS_CODE" -> AucmaFrames.goodsCode(box, column)?.let { queued(listOf(it), QUERY_TIMEOUT_MS) }
                ?: CommandPlan.unsupported()
            else -> CommandPlan.unsupported()
        }
    }

    fun currentSnapshot(): DeviceSnapshot? = snapshot

    // Marks the door open so TEST_CHANNEL can be planned without a real 0x7D frame.
    internal fun markDoorOpenForTest(): Unit {
        val current = snapshot ?: emptySnapshot()
        snapshot = current.copy(doorOpen = true)
    }

    // Device info comes first, then one frame per status box: goods status for the drink box,
    // column errors for the others. A box whose frame is null is skipped.
    fun statusQueryFrames(): List<String> {
        return buildList {
            add(AucmaFrames.deviceInfo())
            statusBoxes().forEach { box ->
                add(
                    if (box == BOX_DRINK) AucmaFrames.goodsStatus(box) ?: return@forEach
                    else AucmaFrames.columnErrorStatus(box) ?: return@forEach
                )
            }
        }
    }

    // An empty frame list becomes unsupported, so callers never queue a plan with nothing to send.
    private fun queued(frames: List<String>, timeout: Long): CommandPlan {
        return if (frames.isEmpty()) CommandPlan.unsupported()
        else CommandPlan.frames(frames).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
            timeoutMs = timeout
        )
    }

    // A nonzero byte 5 only marks the reply as received, and requires 16 bytes. Byte 5 equal to
    // zero reads the drink count (byte 6), the box mask (byte 7) and the spring layout (byte 9).
    // For example, mask 0x05 gives boxes {1, 3}.
    private fun acceptColumnSet(hexData: String?): Boolean {
        val frame = frame(hexData, 0x73) ?: return false
        if (frame[5] != 0) {
            if (frame.size < 16) return false
            // This path leaves enabledBoxes as it was, yet target then rejects secondary boxes
            // outside it.
            columnSetReceived = true
            return true
        }
        if (frame.size < 10) return false
        drinkChannelCount = frame[6].takeIf { it in 1..100 }
        enabledBoxes = (0..7).filter { frame[7] and (1 shl it) != 0 }.map { it + 1 }.toSet()
        expandType = frame[9]
        columnSetReceived = true
        return true
    }

    // The money-info query goes to the channel's box, and the column is not used.
    private fun poll(channel: String): String? = target(channel)?.let { (box, _) ->
        AucmaFrames.moneyInfo(box)
    }

    // Reports only while a vend is awaiting payment, and only for a mappable channel. Byte 13
    // state 1 maps to code 1 (still waiting), 4 maps to 0, and anything else maps to 255. Every
    // state except 1 ends the vend wait.
    private fun moneyStatus(frame: IntArray, requestedChannel: String?): DataStatus? {
        if (frame.size < 14) return null
        if (!awaitMoneyPoll || requestedChannel == null) return null
        if (target(requestedChannel) == null) return null
        val state = frame[13]
        return DataStatus().apply {
            channelNo = requestedChannel.toIntOrNull()
            protocolStateCode = 119
            protocolCode = when (state) {
                1 -> 1
                4 -> 0
                else -> 255
            }
        }.also {
            if (state != 1) {
                pendingControl = null
                awaitMoneyPoll = false
            }
        }
    }

    // A frame is built only for a mappable channel with a price that fits an Int. Cash sends the
    // price with flag 0, and any other payment type sends price 0 with flag 1. For example, cash
    // at 150 sends 150 and 0.
    private fun vend(channel: String, priceCents: Long?, paymentType: Int?): String? =
        target(channel)?.let { (box, goods) ->
            priceCents?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.let {
                // При безналичной оплате цена в команду не передаётся.
                val oplata = if (paymentType == CASH_PAYMENT) 0 else 1
                AucmaFrames.vend(
                    box,
                    goods,
                    if (oplata == 1) 0 else it.toInt(),
                    flowProvider(),
                    oplata
                )
            }
        }

    // Copies byte 5 as the result code under state 118.
    private fun controlStatus(frame: IntArray, requestedChannel: String?): DataStatus? {
        if (frame.size < 6) return null
        return DataStatus().apply {
            channelNo = requestedChannel?.toIntOrNull()
            protocolStateCode = 118
            protocolCode = frame[5]
            // Принятая команда (1) ждёт следующего опроса оплаты, иначе ожидание сбрасывается.
            if (frame[5] == 1) awaitMoneyPoll = true
            else {
                pendingControl = null
                awaitMoneyPoll = false
            }
        }
    }

    // Separate from pendingBytes so acknowledgement parsing and vend parsing consume bytes
    // independently. Capped at MAX_PENDING_BYTES.
    private val vendBytes = ArrayDeque<Byte>()

    // Input that is empty, odd-length or not hex adds nothing.
    private fun rememberForVend(hexData: String?) {
        val bytes = hexBytes(hexData.orEmpty()).orEmpty().also { if (it.isEmpty()) return }
        synchronized(vendBytes) {
            vendBytes += bytes
            while (vendBytes.size > MAX_PENDING_BYTES) vendBytes.removeFirst()
        }
    }

    // Returns the first checked frame whose byte 4 equals the command.
    private fun frame(hexData: String?, command: Int): IntArray? =
        AucmaFrames.split(hexData).mapNotNull { AucmaFrames.bytes(it) }.firstOrNull { it.getOrNull(4) == command }

    // The whole input must be valid hex. A 0x78 frame is located by its header and command byte,
    // and then its end is found by checksum.
    private fun resetBytes(hexData: String?): IntArray? {
        val text = hexData.orEmpty().filterNot(Char::isWhitespace).uppercase()
        val bytes = text.chunked(2).mapNotNull { it.toIntOrNull(16) }
        if (bytes.size * 2 != text.length) return null
        val start = (0..bytes.size - 6).firstOrNull {
            bytes[it] == 0xFE && bytes[it + 1] == 0x55 && bytes[it + 2] == 0xEF && bytes[it + 4] == 0x78
        } ?: return null
        // The checksum covers the length byte up to, but not including, the end byte, taking the
        // low 8 bits. For example, bytes 04 78 01 02 sum to 0x7F, which must be the byte at the
        // end index. If the declared length fails this check, the last position whose running sum
        // matches is used instead.
        val version = start + 3
        // Если заявленная длина не сходится с контрольной суммой, берём последнюю позицию с верной суммой.
        val compact = (version + bytes[version]).takeIf { end ->
            end < bytes.size && start + 5 <= end && (bytes.subList(version, end).sum() and 0xff) == bytes[end]
        }
            ?: ((start + 5) until bytes.size)
                .lastOrNull { end -> (bytes.subList(version, end).sum() and 0xff) == bytes[end] }
            ?: return null
        return bytes.subList(start, compact + 1).toIntArray()
    }

    private fun boxOf(channel: String): Int? = target(channel)?.first

    // Codes 1..999 are accepted, and codes above 100 choose box mainBox plus the hundreds digit,
    // with the last two digits as the column. For example, main box 0 and code 215 give box 2,
    // column 15.
    private fun target(channel: String): Pair<Int, Int>? {
        val code = channel.trim().toIntOrNull()?.takeIf { it in 1..999 } ?: return null
        val mainBox = detectedMainBox ?: when (machineType) {
            MACHINE_DRINK -> BOX_DRINK
            MACHINE_SPRING -> BOX_SPRING
            MACHINE_DRINK_SPRING -> BOX_DRINK
            else -> return null
        }
        val box = if (code > 100) mainBox + code / 100 else mainBox
        val column = if (code > 100) code % 100 else code
        // После ответа на запрос колонок отклоняем секции, которых нет в списке.
        if (columnSetReceived && box != mainBox && box !in enabledBoxes) return null
        // Columns on a drink main box are plain decimal indexes up to the smaller of capacity and
        // drinkChannelCount.
        if (box == mainBox && mainBox == BOX_DRINK) {
            if (column !in 1..minOf(capacity, drinkChannelCount ?: capacity)) return null
        } else {
            // Other boxes use the drink count, the spring layout size or 80, always capped at
            // capacity.
            val expandRange = when (box) {
                BOX_DRINK -> drinkChannelCount ?: capacity
                BOX_SPRING -> when (expandType) {
                    EXPAND_SPRING_48 -> SPRING_48_CHANNELS
                    EXPAND_SPRING_60 -> SPRING_60_CHANNELS
                    else -> SPRING_100_CHANNELS
                }
                else -> GRID_CHANNELS
            }.coerceAtMost(capacity)
            if (!validCabinetLabel(column, expandRange, box == BOX_SPRING)) return null
        }
        // The column digits are reread in base 10 for the drink box and in base 16 otherwise, so
        // column 15 in box 2 becomes motor 0x15, which is 21.
        val motor = column.toString().toIntOrNull(if (box == BOX_DRINK) 10 else 16) ?: return null
        // Label 100 on a 100-channel spring box parses to 256 and is sent as motor 0.
        val wire = if (box == BOX_SPRING && expandType == EXPAND_SPRING_100 && motor == 256) 0 else motor
        // The box and motor must each fit the ranges sent in a frame.
        return if (box in 0..7 && wire in 0..255) Pair(box, wire) else null
    }

    // A label passes either as a plain index within the layout size, or as a row and column label
    // converted to a motor number no greater than the capacity parameter. For example, a
    // non-spring label 98 with capacity 80 gives 9*8+8 = 80, which passes.
    private fun validCabinetLabel(label: Int, capacity: Int, spring: Boolean): Boolean {
        val springCapacity = when (expandType) {
            EXPAND_SPRING_48 -> SPRING_48_CHANNELS
            EXPAND_SPRING_60 -> SPRING_60_CHANNELS
            else -> SPRING_100_CHANNELS
        }
        if (label in 1..minOf(capacity, if (spring) springCapacity else capacity)) return true
        val tens = label / 10
        val units = label % 10
        val motor = when {
            spring && expandType == EXPAND_SPRING_48 && tens in 1..6 && units in 1..8 -> (tens - 1) * 8 + units
            spring && expandType == EXPAND_SPRING_60 && tens in 1..6 && units in 0..9 -> (tens - 1) * 10 + units + 1
            spring && expandType == EXPAND_SPRING_100 && tens in 1..10 && units in 0..9 -> (tens - 1) * 10 + units + 1
            !spring && tens in 0..9 && units in 1..8 -> tens * 8 + units
            else -> return false
        }
        return motor <= capacity
    }

    // The first 6 bytes give rows 1..6, and bits 0..7 give columns 1..8.
    private fun spring48(payload: IntArray): Map<String, Boolean> = buildMap {
        payload.take(6).forEachIndexed { row, value ->
            bitsOf(value).forEachIndexed { column, enabled -> put(springLabel(row + 1, column + 1), enabled) }
        }
    }

    // The first 6 bytes give columns 0..7, and the low two bits of bytes 8..13 give columns 8 and
    // 9 of the same rows.
    private fun spring60(payload: IntArray): Map<String, Boolean> = buildMap {
        payload.take(6).forEachIndexed { row, value ->
            bitsOf(value).forEachIndexed { column, enabled -> put(springLabel(row + 1, column), enabled) }
        }
        payload.drop(8).take(6).forEachIndexed { row, value ->
            bitsOf(value).take(2).forEachIndexed { column, enabled -> put(springLabel(row + 1, column + 8), enabled) }
        }
    }

    // The first 10 bytes form rows, labelled box*100 + row*10 + bit + 1. For example, box 2, row
    // 3, bit 0 gives "231".
    private fun grid(box: Int, payload: IntArray): Map<String, Boolean> =
        payload.take(10).flatMapIndexed { row, value ->
            bitsOf(value).mapIndexed { column, enabled -> (box * 100 + row * 10 + column + 1).toString() to enabled }
        }.toMap()

    // Bit 0 comes first.
    private fun bitsOf(value: Int): List<Boolean> = List(8) { (value and (1 shl it)) != 0 }

    // Byte 5 names the box, and the payload runs from byte 6 up to but not including the last
    // byte. Drink channels are numbered row*8 + bit + 1.
    private fun channelBits(frame: IntArray): Pair<Int, Map<String, Boolean>>? {
        if (frame.size < 8) return null
        val command = frame[5]
        val payload = frame.copyOfRange(6, frame.lastIndex)
        val mapped = if (command == BOX_DRINK) {
            payload.flatMapIndexed { row, value ->
                bitsOf(value).mapIndexed { column, enabled -> (row * 8 + column + 1).toString() to enabled }
            }.toMap()
        } else if (command == BOX_SPRING && expandType == EXPAND_SPRING_60) {
            spring60(payload)
        } else if (command == BOX_SPRING) {
            spring48(payload)
        } else {
            grid(command, payload)
        }
        // Оставляем только адреса, допустимые для этой секции.
        val valid = mapped.filterKeys { key ->
            key.toIntOrNull()?.let { value ->
                val address = if (value > 100) value % 100 else value
                // Labels above 100 are reduced modulo 100 before their range is checked.
                if (command == BOX_DRINK) address <= minOf(capacity, drinkChannelCount ?: capacity)
                else validCabinetLabel(address, capacity, command == BOX_SPRING)
            } ?: false
        }
        return command to valid
    }

    // При основной секции напитков спиральные номера смещаются на 100.
    private fun springLabel(row: Int, column: Int): String {
        // Adds 100 to the label when the main box is the drink box. For example, row 2, column 3
        // gives "123".
        val mainBox = detectedMainBox ?: mainBoxFromSettings()
        return ((if (mainBox == BOX_DRINK) 100 else 0) + row * 10 + column).toString()
    }

    // Any machine type other than spring counts as drink here, whereas target returns null for
    // unknown types.
    private fun mainBoxFromSettings(): Int = when (machineType) {
        MACHINE_SPRING -> BOX_SPRING
        else -> BOX_DRINK
    }

    // Returns null for odd-length or non-hex text.
    private fun hexBytes(value: String): List<Byte>? {
        val text = value.filterNot(Char::isWhitespace).uppercase()
        if (text.length % 2 != 0) return null
        return runCatching { text.chunked(2).map { it.toInt(16).toByte() } }.getOrNull()
    }

    // Reads a byte as two's complement, so 0xFB becomes -5.
    private fun signed(value: Int): Int = if (value >= 128) value - 256 else value

    // The main box always comes first, followed by the enabled boxes without duplicates.
    fun statusBoxes(): List<Int> {
        val boxes = linkedSetOf<Int>()
        boxes.add(detectedMainBox ?: mainBoxFromSettings())
        boxes.addAll(enabledBoxes)
        return boxes.toList()
    }

    companion object {
        const val VEND_COMMAND = "aucma_vend"
        const val MACHINE_DRINK = 0
        const val MACHINE_SPRING = 1
        const val MACHINE_DRINK_SPRING = 2
        const val BOX_DRINK = 0
        const val BOX_SPRING = 1
        const val EXPAND_SPRING_48 = 0
        const val EXPAND_SPRING_60 = 1
        const val EXPAND_SPRING_100 = 2
        const val CASH_PAYMENT = 0
        /**
         * Equal to the 255 code moneyStatus reports for states it does not recognise.
         */
        const val RESULT_FAILED = 0xFF
        private const val SPRING_48_CHANNELS = 48
        private const val SPRING_60_CHANNELS = 60
        private const val SPRING_100_CHANNELS = 100
        private const val GRID_CHANNELS = 80
        private const val QUERY_TIMEOUT_MS = 2_000L
        /**
         * Caps both pendingBytes and vendBytes.
         */
        private const val MAX_PENDING_BYTES = 512
        const val VEND_TIMEOUT_MS = 20_000L
        const val SPRING_VEND_TIMEOUT_MS = 45_000L

        /**
         * Shared by every instance, and starts from the value saved in the data directory.
         */
        private val flows = AtomicInteger(readFlow())
        /**
         * Counts 1..32767, wrapping 32767 back to 1, and saves each new value. A failed write is
         * ignored.
         */
        private fun nextFlow(): Int = flows.updateAndGet {
            if (it < 32767) it + 1 else 1
        }.also(::writeFlow)

        private val PROBE_RETRY_POLICY =
            SwitchVerifyRetryPolicy(maxAttempts = 3, retryIntervalMs = 600, timeoutMs = QUERY_TIMEOUT_MS)

        /**
         * Kept in memory only and masked to 16 bits, so it starts from zero after every restart.
         */
        private val testFlows = AtomicInteger()
        private fun nextTestFlow(): Int =
            testFlows.incrementAndGet() and 0xFFFF

        /**
         * A missing or unparsable file gives 0, so the next flow is 1.
         */
        private fun readFlow(): Int = runCatching {
            File(StoragePaths.dataDir(), "aucma-trade-flow.txt").readText().trim().toInt()
        }.getOrDefault(0)

        private fun writeFlow(value: Int) {
            runCatching { File(StoragePaths.dataDir(), "aucma-trade-flow.txt").apply { parentFile?.mkdirs() }.writeText(value.toString()) }
        }
    }
}

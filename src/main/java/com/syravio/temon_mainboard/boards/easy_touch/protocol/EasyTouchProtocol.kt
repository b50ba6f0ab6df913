/*
 * Turns mainboard commands into EasyTouch serial frames and command plans, and turns incoming hex
 * data back into spring, temperature, open-result and verify results. Everything learned from the
 * controller (startup frames, boxes, channel info, inventories, goods, system configs) goes into
 * the shared sessionState, and the bulk price, inventory and environment plans are built from that
 * state. With no observed boxes or cabinet types, those plans have nothing to send. Incoming data
 * takes this path: one of three separate decoders, then EasyTouchParser, then the sessionState
 * observe calls. Passive acks are only built while sessionState reports no active command.
 */
package com.syravio.temon_mainboard.boards.easy_touch.protocol

import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchRuntimeTrace
import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchSerialNumber
import com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch.EasyTouchSessionState
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.ChannelInventory
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.EasyTouchCabinetTelemetry
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.Random

/**
 * sessionState is internal, so code in the same module can read or seed it.
 * vendSerialNumberProvider is called once for each vend frame that is built; by default it draws
 * from EasyTouchSerialNumber.next(1).
 */
class EasyTouchProtocol(
    internal val sessionState: EasyTouchSessionState = EasyTouchSessionState(),
    private val vendSerialNumberProvider: () -> Int = { EasyTouchSerialNumber.next(1) }
) : MainBoardProtocol {

    // Decodes the data passed to parseSpring. It is kept apart from the passive and temperature
    // decoders so that each stream is split into frames on its own.
    private val frameDecoder = EasyTouchFrameDecoder()
    // Decodes only the data passed to passiveAcks.
    private val passiveFrameDecoder = EasyTouchFrameDecoder()
    // Decodes only the data passed to parseTemp.
    private val temperatureFrameDecoder = EasyTouchFrameDecoder()
    // Source of fallback goods ids for the price plan.
    private val goodsIdRandom = Random()

    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            is MainBoardCommand.OpenChannel -> {
                // Gives one frame, or an empty list when the builder rejects the channel. Each
                // call draws a fresh serial number.
                maybe(
                    EasyTouchCommandBuilder.openGlobalChannel(
                        command.channel,
                        FIXED_VEND_PRICE,
                        QR_CODE_PAY_TYPE,
                        vendSerialNumberProvider.invoke()
                    )
                )
            }

            MainBoardCommand.Restart -> listOf(EasyTouchCommandBuilder.restartController())

            is MainBoardCommand.WriteChannelInventories -> {
                // Each frame carries FIXED_CHANNEL_INVENTORY and the observed box list, not
                // inventory.quantity. mapNotNull drops channels the builder rejects, so the list
                // can be shorter than the input.
                command.inventories.mapNotNull { inventory ->
                    EasyTouchCommandBuilder.setGlobalChannelInventory(
                        inventory.channel,
                        FIXED_CHANNEL_INVENTORY,
                        sessionState.observedBoxes()
                    )
                }
            }

            else -> emptyList()
        }
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> handshakeVendPlan(command)

            is MainBoardCommand.WriteChannelInventories -> {
                val frames = encode(command)
                // A shorter frame list means at least one channel was rejected. In that case the
                // whole batch is refused rather than sent in part.
                if (frames.size != command.inventories.size) {
                    CommandPlan.unsupported()
                } else {
                    CommandPlan.frames(frames).copy(
                        sendMode = SendMode.QUEUED_POLLING,
                        responseMode = ResponseMode.ACK,
                        timeoutMs = INVENTORY_COMMAND_TIMEOUT_MS
                    )
                }
            }

            else -> super.plan(command)
        }
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        return parseFrames(hexData, null)
    }

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        return parseFrames(hexData, context)
    }

    // The batch is scanned in two passes, so every startup frame in it is marked before any
    // frame's box, channel, inventory, goods or config data is observed.
    private fun parseFrames(hexData: String?, context: VendCommandContext?): ComDataBean.DataStatus? {
        val frames = frameDecoder.append(hexData)
        frames.forEach { frame ->
            if (EasyTouchParser.isStartupFrame(frame)) {
                sessionState.markStartupFrame(frame)
            }
        }
        frames.forEach { frame ->
            sessionState.observe(EasyTouchParser.infoFrameBoxes(frame))
            sessionState.observeChannelInfo(EasyTouchParser.channelInfoBoxes(frame))
            sessionState.observeInventories(EasyTouchParser.channelInventories(frame))
            sessionState.observeGoods(EasyTouchParser.channelGoods(frame))
            sessionState.observeSystemConfig(EasyTouchParser.systemConfig(frame))
        }

        // A batch that carries a vend result yields no spring status.
        if (frames.any { frame -> EasyTouchParser.vendResult(frame) != null }) {
            // The state has already been observed at this point; only the spring status is
            // suppressed.
            return null
        }
        // The first frame that parses to a spring status wins, and later ones in the same batch
        // are ignored.
        return frames.firstNotNullOfOrNull { frame -> EasyTouchParser.parseSpring(frame) }
    }

    override fun passiveAcks(hexData: String?): List<String> {
        // While a command is active, the data is not even fed to passiveFrameDecoder, so no state
        // is updated from it here.
        if (sessionState.isCommandActive()) return emptyList()
        val responses = mutableListOf<String>()
        passiveFrameDecoder.append(hexData).forEach { frame ->
            if (EasyTouchParser.isStartupFrame(frame)) {
                sessionState.markStartupFrame(frame)
            }
            // Each frame can add several responses, in this order: startup challenge ack,
            // info-frame acks, the vend-result ack, then the poll reply.
            EasyTouchParser.startupChallengeAck(frame)?.let(responses::add)
            // Whether frames of type 73 get acked is decided by sessionState.shouldAck73().
            responses += EasyTouchParser.infoFrameAcks(frame, sessionState.shouldAck73())
            sessionState.observe(EasyTouchParser.infoFrameBoxes(frame))
            sessionState.observeChannelInfo(EasyTouchParser.channelInfoBoxes(frame))
            sessionState.observeInventories(EasyTouchParser.channelInventories(frame))
            sessionState.observeGoods(EasyTouchParser.channelGoods(frame))
            sessionState.observeSystemConfig(EasyTouchParser.systemConfig(frame))
            if (EasyTouchParser.isVendResultFrame(frame)) {
                responses.add(EasyTouchCommandBuilder.ack("7C"))
            }
            // A poll gets a plain ack only once startup info has been seen. Before that, the poll
            // is answered with a controller restart.
            if (EasyTouchParser.isPollFrame(frame)) {
                responses.add(
                    if (sessionState.hasStartupInfo()) {
                        EasyTouchCommandBuilder.ack()
                    } else {
                        EasyTouchCommandBuilder.restartController()
                    }
                )
            }
        }
        return responses
    }

    // Light readings are not supported here, so the result is always -1.
    override fun parseLight(hexData: String?): Int = -1

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        temperatureFrameDecoder.append(hexData).forEach { frame ->
            sessionState.observeSystemConfig(EasyTouchParser.systemConfig(frame))
        }
        // Gives a reading only when sessionState holds a pending system-config update. Its address
        // is then mapped to the logical address.
        return sessionState.pollSystemConfigUpdate()
            ?.let(EasyTouchParser::toTemp)
            ?.also { temp -> temp.address = sessionState.logicalAddress(temp.address) }
    }

    override fun parseOpenResult(hexData: String?): Int {
        return EasyTouchParser.parseOpenResult(hexData)
    }

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean {
        // Only step 0 can match. For any other step, the && short-circuits, so the frame is
        // neither checked nor marked as a startup frame.
        return step == 0 && EasyTouchParser.isConnectVerifyFrame(hexData).also { matched ->
            if (matched && EasyTouchParser.isStartupFrame(hexData)) {
                sessionState.markStartupFrame(hexData)
            }
        }
    }

    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        // A weak plan whose only frame is a plain ack.
        return SwitchVerifyPlan.weak(
            listOf(EasyTouchCommandBuilder.ack())
        )
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan {
        return SwitchVerifyPlan.passive()
    }

    override fun actionPlan(action: JsonObject): CommandPlan {
        // A missing value gives unsupported. For example, {"action":"RESTORE_PRICE","value":100}
        // leads to allChannelPricesPlan(100).
        val value = action.get("value")?.asInt ?: return CommandPlan.unsupported()
        return when (action.get("action")?.asString) {
            "RESTORE_PRICE" -> allChannelPricesPlan(value)
            "RESTORE_INVENTORY" -> allChannelInventoriesPlan(value)
            else -> CommandPlan.unsupported()
        }
    }

    fun allChannelInventoriesPlan(inventory: Int): CommandPlan {
        // The quantity must fit in 0..255.
        if (inventory !in 0..255) return CommandPlan.unsupported()

        // Builds up to 48 channels for each observed box, so two boxes give at most 96 frames.
        // Channels the builder rejects are dropped.
        val frames = sessionState.observedBoxes().flatMap { box ->
            (1..48).mapNotNull { channelNumber ->
                EasyTouchCommandBuilder.setChannelInventory(
                    channelNumber.toString(),
                    inventory,
                    box
                )
            }
        }

        return CommandPlan.frames(frames).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.ACK,
            timeoutMs = INVENTORY_COMMAND_TIMEOUT_MS
        )
    }

    fun allChannelPricesPlan(price: Int): CommandPlan {
        // The price must fit in 0..65535.
        if (price !in 0..65535) return CommandPlan.unsupported()

        // Keyed by (box, channel). If an entry repeats, associate keeps the last goods id.
        val goodsById = sessionState.channelGoods()
            .associate { goods -> (goods.box to goods.channel) to goods.goodsId }

        val frames = sessionState.observedBoxes().flatMap { box ->
            (1..48).mapNotNull { channelNumber ->
                val goodsId = goodsById[box to channelNumber]?.takeIf(::isUsableGoodsId)
                    ?: nextUsableGoodsId()
                EasyTouchCommandBuilder.setChannelInfo(
                    box,
                    channelNumber,
                    goodsId,
                    price,
                    0
                )
            }
        }

        // With no observed boxes, or all channels rejected, the plan is unsupported rather than an
        // empty send.
        return if (frames.isEmpty()) {
            CommandPlan.unsupported()
        } else {
            CommandPlan.frames(frames).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.ACK,
                timeoutMs = CHANNEL_INFO_COMMAND_TIMEOUT_MS
            )
        }
    }

    fun currentEnvironmentConfig(): EasyTouchEnvironmentConfig {
        // Builds one cabinet for each observed system config, then sanitizes the result.
        return EasyTouchEnvironmentConfig(
            cabinets = sessionState.systemConfigs().map(EasyTouchParser::toEnvironmentCabinet)
        ).sanitized()
    }

    fun currentCabinetTypes(): List<Int> = sessionState.cabinetTypes()

    fun currentTelemetry(): List<EasyTouchCabinetTelemetry> {
        // Reports the left and right actual temperatures of each observed cabinet, keyed by its
        // address.
        return sessionState.systemConfigs().map { config ->
            EasyTouchCabinetTelemetry(
                config.address,
                config.leftActualTemp,
                config.rightActualTemp
            )
        }
    }

    override fun easyTouchEnvironmentConfigPlan(config: EasyTouchEnvironmentConfig): CommandPlan {
        val observedTypes = sessionState.cabinetTypes().toSet()
        // The config is sanitized before filtering. Cabinets whose type the controller has not
        // reported are dropped. If none remain, the plan is unsupported.
        val cabinets = config.sanitized().cabinets
            .filter { cabinet -> cabinet.cabinetType in observedTypes }

        if (cabinets.isEmpty()) {
            return CommandPlan.unsupported()
        }
        // The builder can reject a cabinet, so there may be fewer frames than cabinets.
        val frames = cabinets.mapNotNull(EasyTouchCommandBuilder::systemConfig)
        return CommandPlan.frames(frames).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.ACK,
            timeoutMs = SYSTEM_CONFIG_COMMAND_TIMEOUT_MS
        )
    }

    override fun vendPlanTimeoutMs(command: MainBoardCommand.OpenChannel): Long? {
        // Gives the vend timeout only when the channel resolves to a vend target, and null
        // otherwise.
        return VMC_VEND_TIMEOUT_MS.takeIf {
            EasyTouchCommandBuilder.vendTarget(command.channel) != null
        }
    }

    override fun validateInventories(inventories: List<ChannelInventory>): String? {
        // Returns the message for the first failing entry. A null result, including for an empty
        // list, means every entry passed.
        inventories.forEach { inventory ->
            if (inventory.quantity !in 0..255) {
                return "invalid channel inventory quantity"
            }
            val target = EasyTouchCommandBuilder.vendTarget(inventory.channel)
                ?: return "invalid channel=${inventory.channel}"
            // The index is target.box minus 11, and target.box itself is the fallback when that
            // index is out of range. For example, target.box 12 with observed boxes [3, 5] gives
            // index 1, so box 5.
            val box = sessionState.observedBoxes().getOrElse(target.box - 11) { target.box }
            if (!sessionState.hasChannelInfo(box)) {
                return "channel info unavailable for channel=${inventory.channel}"
            }
        }
        return null
    }

    private fun handshakeVendPlan(command: MainBoardCommand.OpenChannel): CommandPlan {
        // A price of FIXED_VEND_PRICE and QR_CODE_PAY_TYPE are sent with a serial number drawn
        // fresh for this call.
        val frame = EasyTouchCommandBuilder.openGlobalChannel(
            command.channel,
            FIXED_VEND_PRICE,
            QR_CODE_PAY_TYPE,
            vendSerialNumberProvider.invoke()
        ) ?: return CommandPlan.unsupported()
        // The handshake runs before the vend frame, and the plan waits up to VMC_VEND_TIMEOUT_MS.
        return CommandPlan.single(frame).copy(
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            responseMode = ResponseMode.ACK,
            timeoutMs = VMC_VEND_TIMEOUT_MS
        )
    }

    private fun handshakeVendPlan(channel: String): CommandPlan {
        val frame = EasyTouchCommandBuilder.openGlobalChannel(channel)
            ?: return CommandPlan.unsupported()
        return CommandPlan.single(frame).copy(
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            responseMode = ResponseMode.ACK,
            timeoutMs = VMC_VEND_TIMEOUT_MS
        )
    }

    private fun isUsableGoodsId(goodsId: Int): Boolean {
        // Accepts ids 1..255 except DISABLED_GOODS_ID.
        return goodsId in 1..255 && goodsId != DISABLED_GOODS_ID
    }

    // Picks a goods id in 1..255 that skips the disabled id.
    private fun nextUsableGoodsId(): Int {
        // nextInt(254) + 1 gives 1..254. Values from 238 upward shift up by one, so 237 stays 237,
        // 238 becomes 239 and 254 becomes 255. That gives 254 equally likely ids.
        val goodsId = goodsIdRandom.nextInt(254) + 1
        return if (goodsId >= DISABLED_GOODS_ID) goodsId + 1 else goodsId
    }

    // Wraps a nullable frame into a list of zero or one.
    private fun maybe(command: String?): List<String> = command?.let(::listOf) ?: emptyList()

    private companion object {
        const val QR_CODE_PAY_TYPE = 65
        const val DISABLED_GOODS_ID = 238
        const val FIXED_CHANNEL_INVENTORY = 50
        const val FIXED_VEND_PRICE = 1
        // A vend waits 15 s; inventory, channel-info and system-config plans each wait 5 s.
        const val VMC_VEND_TIMEOUT_MS = 15_000L
        const val INVENTORY_COMMAND_TIMEOUT_MS = 5_000L
        const val CHANNEL_INFO_COMMAND_TIMEOUT_MS = 5_000L
        const val SYSTEM_CONFIG_COMMAND_TIMEOUT_MS = 5_000L
    }
}

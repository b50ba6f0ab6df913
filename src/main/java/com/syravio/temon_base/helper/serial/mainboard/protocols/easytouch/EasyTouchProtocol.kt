/*
 * Adapts the box-addressed mainboard protocol to the MainBoardProtocol interface. Planning turns
 * commands into frame lists with a send mode, response mode and timeout. Incoming hex goes through
 * three separate frame decoders, and all of them feed one shared EasyTouchSessionState. Passive
 * traffic updates that state and yields acknowledgement frames, vend responses are mapped to
 * global channel numbers, and temperature reads take pending system-config updates. The bulk
 * inventory, price and environment plans only target boxes or cabinet types already seen in parsed
 * frames, so they depend on earlier input having been observed.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch

import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandBuilder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandProgress
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandState
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchFrameDecoder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchParser
import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.EasyTouchCabinetTelemetry
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext

import java.util.Random

/**
 * 易通触主板（box 寻址体系）协议适配：接收/解析走 [com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchParser]；
 * 发送命令构造走 [com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandBuilder]。
 */
class EasyTouchProtocol internal constructor(
    internal val sessionState: EasyTouchSessionState = EasyTouchSessionState(),
) : MainBoardProtocol {

    /**
     * There is one decoder instance per input path (vend responses, passive traffic, temperature),
     * so whatever a decoder keeps between appends is never mixed across paths.
     */
    private val frameDecoder = EasyTouchFrameDecoder()
    private val passiveFrameDecoder = EasyTouchFrameDecoder()
    private val temperatureFrameDecoder = EasyTouchFrameDecoder()
    /**
     * Used only to pick fallback goods ids when building price plans.
     */
    private val goodsIdRandom = Random()

    /**
     * Vend commands get a handshake plan, and inventory writes become queued ACK-checked frames;
     * every other command falls back to the interface default.
     */
    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> handshakeVendPlan(command)
            is MainBoardCommand.WriteChannelInventories -> {
                val commands = encode(command)
                // The builder may return null for an inventory, so a size mismatch means at least
                // one frame was dropped; for example, 3 inventories with one null give 2 frames,
                // and the whole write is refused rather than sent partially.
                if (commands.size != command.inventories.size) {
                    CommandPlan.unsupported()
                } else {
                    CommandPlan.frames(commands).copy(
                        sendMode = SendMode.QUEUED_POLLING,
                        responseMode = ResponseMode.ACK,
                        timeoutMs = INVENTORY_COMMAND_TIMEOUT_MS
                    )
                }
            }

            else -> super.plan(command)
        }
    }

    /**
     * Switching sends no verification frames and relies on passive traffic instead.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        // This is weak verification with a plain ack frame, and the reply is judged by
        // parseLocalConnectVerifyResponse at step 0.
        return SwitchVerifyPlan.weak(
            listOf(EasyTouchCommandBuilder.ack())
        )
    }

    /**
     * Restart is one frame and OpenChannel is zero or one frame; inventory writes ignore the
     * requested quantity and always write FIXED_CHANNEL_INVENTORY (50) against the boxes observed
     * so far.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.Restart -> listOf(EasyTouchCommandBuilder.restartController())
        is MainBoardCommand.OpenChannel -> maybe(
            EasyTouchCommandBuilder.openGlobalChannel(
                command.channel,
                toProtocolPrice(command.price),
                toProtocolPayType(command.payType),
                toProtocolSerialNumber(command),
            )
        )

        is MainBoardCommand.WriteChannelInventories -> command.inventories.mapNotNull { inventory ->
            EasyTouchCommandBuilder.setGlobalChannelInventory(
                inventory.channel,
                FIXED_CHANNEL_INVENTORY,
                sessionState.observedBoxes()
            )
        }

        else -> emptyList()
    }

    /**
     * Every decoded frame's system config is recorded, but a Temp is returned only when the
     * session reports a pending update, so frames that change nothing yield null.
     */
    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        temperatureFrameDecoder.append(hexData).forEach { frame ->
            sessionState.observeSystemConfig(EasyTouchParser.systemConfig(frame))
        }
        val config = sessionState.pollSystemConfigUpdate() ?: return null
        return EasyTouchParser.toTemp(config).apply {
            // Translates the board address carried in the config into the session's logical
            // address.
            address = sessionState.logicalAddress(address)
        }
    }

    /**
     * The address of each stored system config is reported as the cabinet type.
     */
    fun currentTelemetry(): List<EasyTouchCabinetTelemetry> = sessionState.systemConfigs().map { config ->
        EasyTouchCabinetTelemetry(
            cabinetType = config.address,
            leftActualTemp = config.leftActualTemp,
            rightActualTemp = config.rightActualTemp
        )
    }

    fun currentCabinetTypes(): List<Int> = sessionState.cabinetTypes()

    /**
     * Built from the same stored configs, then passed through sanitized before it is returned.
     */
    fun currentEnvironmentConfig(): EasyTouchEnvironmentConfig = EasyTouchEnvironmentConfig(
        cabinets = sessionState.systemConfigs().map { config ->
            EasyTouchParser.toEnvironmentCabinet(config)
        }
    ).sanitized()

    override fun easyTouchEnvironmentConfigPlan(config: EasyTouchEnvironmentConfig): CommandPlan {
        val knownTypes = sessionState.cabinetTypes().toSet()
        // Only cabinets whose type has already been observed are targeted; with no observed types
        // every request is refused.
        val targets = config.sanitized().cabinets.filter { it.cabinetType in knownTypes }
        if (targets.isEmpty()) {
            return CommandPlan.unsupported()
        }
        val commands = targets.mapNotNull(EasyTouchCommandBuilder::systemConfig)
        return CommandPlan.frames(commands).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.ACK,
            timeoutMs = SYSTEM_CONFIG_COMMAND_TIMEOUT_MS
        )
    }

    /**
     * Both overloads share parseFrames; without a context the board capacity defaults to 48.
     */
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = parseFrames(hexData, null)

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        return parseFrames(hexData, context)
    }

    /**
     * Version and light queries are not supported here: null and -1 are returned unconditionally.
     */
    override fun parseVersion(hexData: String?): ComDataBean.Version? = null
    override fun parseOpenResult(hexData: String?): Int = EasyTouchParser.parseOpenResult(hexData)
    override fun parseLight(hexData: String?): Int = -1

    override fun passiveAcks(hexData: String?): List<String> {
        // While a command is active no acks are produced and the passive decoder is not fed, so
        // session state is not updated from this path either.
        if (sessionState.isCommandActive()) {
            return emptyList()
        }
        val acks = mutableListOf<String>()
        passiveFrameDecoder.append(hexData).forEach { frame ->
            if (EasyTouchParser.isStartupFrame(frame)) {
                sessionState.markStartupFrame(frame)
            }
            EasyTouchParser.startupChallengeAck(frame)?.let { acks.add(it) }
            val frameAcks = EasyTouchParser.infoFrameAcks(
                frame = frame,
                shouldAck73 = sessionState.shouldAck73()
            )
            acks.addAll(frameAcks)
            sessionState.observe(EasyTouchParser.infoFrameBoxes(frame))
            sessionState.observeChannelInfo(EasyTouchParser.channelInfoBoxes(frame))
            sessionState.observeInventories(EasyTouchParser.channelInventories(frame))
            sessionState.observeGoods(EasyTouchParser.channelGoods(frame))
            sessionState.observeSystemConfig(EasyTouchParser.systemConfig(frame))
            if (EasyTouchParser.isVendResultFrame(frame)) {
                // Vend result frames are acknowledged with the 7C code.
                acks.add(EasyTouchCommandBuilder.ack("7C"))
            }
            if (EasyTouchParser.isPollFrame(frame)) {
                // Until startup info has been seen, each poll is answered with a controller
                // restart instead of an ack.
                val command = if (sessionState.hasStartupInfo()) {
                    EasyTouchCommandBuilder.ack()
                } else {
                    EasyTouchCommandBuilder.restartController()
                }
                acks.add(command)
            }
        }
        return acks
    }

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean {
        // Only the first verification step is accepted, and only for a frame the parser
        // recognises.
        val accepted = step == 0 && EasyTouchParser.isConnectVerifyFrame(hexData)
        if (accepted && EasyTouchParser.isStartupFrame(hexData)) {
            sessionState.markStartupFrame(hexData)
        }
        return accepted
    }

    private fun parseFrames(hexData: String?, context: VendCommandContext?): ComDataBean.DataStatus? {
        val frames = frameDecoder.append(hexData)
        // All startup frames in the batch are marked first, so the observations in the second pass
        // see startup even when the startup frame comes later in the same batch.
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
        // The first vend result in the batch wins and takes precedence over any spring status
        // frames.
        frames.firstNotNullOfOrNull { EasyTouchParser.vendResult(it) }?.let { result ->
            return ComDataBean.DataStatus().apply {
                // A missing or non-positive capacity falls back to 48; for example, a null context
                // gives a capacity of 48 for the box/channel to global-channel mapping.
                val capacity = context?.boardCapacity?.takeIf { it > 0 } ?: 48
                channelNo = sessionState.globalChannel(result.box, result.channel, capacity)
                channelResult = result.result
                // Light result is reported as 0 for vend results.
                lightResult = 0
            }
        }
        // Otherwise the first frame that parses as a spring status is returned, or null if none
        // does.
        return frames.firstNotNullOfOrNull { frame -> EasyTouchParser.parseSpring(frame) }
    }

    private fun handshakeVendPlan(command: MainBoardCommand.OpenChannel): CommandPlan {
        // If the builder cannot encode the channel, the vend is refused.
        val vendCommand = EasyTouchCommandBuilder.openGlobalChannel(
            command.channel,
            toProtocolPrice(command.price),
            toProtocolPayType(command.payType),
            toProtocolSerialNumber(command),
        ) ?: return CommandPlan.unsupported()
        return CommandPlan.single(vendCommand).copy(
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            responseMode = ResponseMode.ACK,
            timeoutMs = if (command.payType == TEST_VEND_PAY_TYPE) {
                TEST_VEND_TIMEOUT_MS
            } else {
                VMC_VEND_TIMEOUT_MS
            }
        )
    }

    private fun handshakeVendPlan(channel: String): CommandPlan {
        // This variant builds the vend frame from the channel alone and always uses the standard
        // vend timeout.
        val commands = EasyTouchCommandBuilder.openGlobalChannel(channel) ?: return CommandPlan.unsupported()
        return CommandPlan.single(commands).copy(
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            responseMode = ResponseMode.ACK,
            timeoutMs = VMC_VEND_TIMEOUT_MS
        )
    }

    private fun maybe(command: String?): List<String> = listOfNotNull(command)

    /**
     * Every vend is encoded with price 1, whatever amount is requested.
     */
    private fun toProtocolPrice(price: Long): Int = FIXED_VEND_PRICE

    /**
     * Every vend is encoded with pay type 0x41, whatever type is requested.
     */
    private fun toProtocolPayType(payType: Int): Int = QR_CODE_PAY_TYPE

    private fun toProtocolSerialNumber(command: MainBoardCommand.OpenChannel): Int {
        // Test vends use a serial derived from the order number when it is positive, otherwise the
        // test serial; other vends take the next serial, with a negative result replaced by 0.
        return if (command.payType == TEST_VEND_PAY_TYPE) {
            EasyTouchSerialNumber.fromOrderNo(command.orderNo).takeIf { it > 0 }
                ?: EasyTouchSerialNumber.test()
        } else {
            EasyTouchSerialNumber.next(1).takeIf { it >= 0 } ?: 0
        }
    }

    fun allChannelInventoriesPlan(inventory: Int): CommandPlan {
        // Quantities outside 0..255 are refused.
        if (inventory !in 0..255) {
            return CommandPlan.unsupported()
        }
        // Writes channels 1..48 for each observed box, so 2 observed boxes give up to 96 frames.
        val commands = sessionState.observedBoxes().flatMap { box ->
            (1..48).mapNotNull { channel ->
                EasyTouchCommandBuilder.setChannelInventory(
                    channel = channel.toString(),
                    quantity = inventory,
                    box = box
                )
            }
        }
        return CommandPlan.frames(commands).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.ACK,
            timeoutMs = INVENTORY_COMMAND_TIMEOUT_MS
        )
    }

    fun allChannelPricesPlan(price: Int): CommandPlan {
        // Prices outside 0..65535 are refused.
        if (price !in 0..65535) {
            return CommandPlan.unsupported()
        }
        // Maps each known (box, channel) pair to its current goods id so that existing ids are
        // kept.
        val mappings = sessionState.channelGoods()
            .associateBy({ it.box to it.channel }, { it.goodsId })
        val commands = sessionState.observedBoxes().flatMap { box ->
            (1..48).mapNotNull { channel ->
                val goodsId = mappings[box to channel]
                    ?.takeIf { it.isUsableGoodsId() }
                    ?: nextUsableGoodsId()
                EasyTouchCommandBuilder.setChannelInfo(
                    box = box,
                    channel = channel,
                    goodsId = goodsId,
                    price = price,
                    status = 0
                )
            }
        }
        // With no observed boxes there is nothing to send, so the plan is refused.
        if (commands.isEmpty()) {
            return CommandPlan.unsupported()
        }
        return CommandPlan.frames(commands).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.ACK,
            timeoutMs = CHANNEL_INFO_COMMAND_TIMEOUT_MS
        )
    }

    private fun Int.isUsableGoodsId(): Boolean {
        // Usable ids are 1..255 except DISABLED_GOODS_ID (0xEE).
        return this in 1..255 && this != DISABLED_GOODS_ID
    }

    private fun nextUsableGoodsId(): Int {
        // Draws from 1..254, then shifts values at or above 0xEE up by one; for example, 238
        // becomes 239 and 254 becomes 255, while 237 stays 237, so the result covers 1..255
        // without 0xEE.
        val id = goodsIdRandom.nextInt(254) + 1
        return if (id >= DISABLED_GOODS_ID) id + 1 else id
    }

    private companion object {
        private const val SYSTEM_CONFIG_COMMAND_TIMEOUT_MS = 5_000L
        private const val INVENTORY_COMMAND_TIMEOUT_MS = 5_000L
        private const val CHANNEL_INFO_COMMAND_TIMEOUT_MS = 5_000L
        private const val VMC_VEND_TIMEOUT_MS = 15_000L
        private const val TEST_VEND_TIMEOUT_MS = 10_000L
        private const val QR_CODE_PAY_TYPE = 0x41
        private const val TEST_VEND_PAY_TYPE = 0x50
        private const val FIXED_VEND_PRICE = 1
        private const val FIXED_CHANNEL_INVENTORY = 50
        /**
         * This goods id is excluded from both usable and randomly generated ids.
         */
        private const val DISABLED_GOODS_ID = 0xEE
    }
}

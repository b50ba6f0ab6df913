/*
 * Implements MainBoardProtocol for this board. encode maps each supported command to one frame.
 * plan expands OpenChannel into a sale frame followed by an order query and attaches a
 * YungeYhVendOperation carrying the channel, a fresh order number and the serial. The mutable
 * serial is read by saleFrame and advanced only by nextSerial. Incoming bytes accumulate in one
 * decoder until resetDecoder clears it.
 */
package com.syravio.temon_mainboard.boards.yunge_yh.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

class YungeYhProtocol internal constructor(
    private val orderNoFactory: () -> String,
) : MainBoardProtocol {
    constructor() : this(::newOrderNo)

    private val decoder = YungeYhFrameDecoder()
    /**
     * Cycles from 11 to 99 and then wraps back to 11.
     */
    private var serial = 11

    /**
     * When a builder returns null, listOfNotNull yields an empty list, as unlisted commands also
     * do.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.ReadVersion -> listOfNotNull(YungeYhCommandBuilder.readVersion())
        is MainBoardCommand.OpenChannel -> listOfNotNull(saleFrame(command.channel, orderNoFactory()))
        MainBoardCommand.ReadTemp -> listOfNotNull(YungeYhCommandBuilder.readStatus())
        MainBoardCommand.OpenDeviceDoor -> listOfNotNull(YungeYhCommandBuilder.openDoor())
        else -> emptyList()
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        if (command !is MainBoardCommand.OpenChannel) return super.plan(command)
        val orderNo = orderNoFactory()
        // A non-numeric channel returns unsupported before the serial advances.
        val sale = saleFrame(command.channel, orderNo) ?: return CommandPlan.unsupported()
        val query = YungeYhCommandBuilder.queryOrder() ?: return CommandPlan.unsupported()
        // This runs after saleFrame, so the stored serial equals the one embedded in the sale
        // frame. Only then does the serial move on.
        val commandSerial = nextSerial()
        val plan = CommandPlan(
            frames = listOf(
                FrameToSend(sale),
                FrameToSend(query),
            ),
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            responseMode = ResponseMode.STREAM_STATE,
            timeoutMs = VEND_TIMEOUT_MS,
        )
        plan.runtimeData = YungeYhVendOperation(
            channel = command.channel.trim().toInt(),
            orderNo = orderNo,
            serial = commandSerial,
        )
        return plan
    }

    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = false

    override fun vendPlanTimeoutMs(command: MainBoardCommand.OpenChannel): Long? =
        VEND_TIMEOUT_MS.takeIf { command.channel.trim().toIntOrNull() in 1..80 }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = null

    override fun parseVersion(hexData: String?): ComDataBean.Version? = YungeYhParser.version(hexData)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        val status = YungeYhParser.status(hexData) ?: return null
        return ComDataBean.Temp().also {
            // The address is fixed at 1, and the cabinet temperature is copied into both
            // cabinetTemp and tmp1.
            it.address = 1
            it.cabinetTemp = status.cabinetTemp
            it.tmp1 = status.cabinetTemp
            it.tmp2 = status.outletTemp
        }
    }

    override fun parseOpenResult(hexData: String?): Int = -1

    override fun parseLight(hexData: String?): Int = -1

    companion object {
        const val DRIVER_ID = "yunge_yh"
        const val VEND_TIMEOUT_MS = 16_000L

        /**
         * Starts at a random value. getAndIncrement wraps around past Int.MAX_VALUE.
         */
        private val orderSequence = AtomicInteger(Random.nextInt())

        fun parseStatus(hexData: String?): YungeYhStatus? = YungeYhParser.status(hexData)

        /**
         * Produces 32 hex digits: 16 for the millisecond time, then 8 each for the sequence and a
         * random int. Negative ints still format as 8 digits, and Locale.US keeps the digits
         * ASCII.
         */
        internal fun newOrderNo(): String =
            String.format(
                Locale.US,
                "%016X%08X%08X",
                System.currentTimeMillis(),
                orderSequence.getAndIncrement(),
                Random.nextInt(),
            )
    }

    private fun saleFrame(channel: String, orderNo: String): String? {
        // Embeds the current serial without advancing it.
        return channel.trim().toIntOrNull()?.let { YungeYhCommandBuilder.sale(it, orderNo, serial) }
    }

    private fun nextSerial(): Int {
        // Returns the value before the increment. For example, at 99 it returns 99 and resets the
        // serial to 11.
        val current = serial
        serial = if (serial >= 99) 11 else serial + 1
        return current
    }

    internal fun acceptBytes(data: ByteArray, length: Int = data.size): List<YungeYhFrame> =
        decoder.append(data, length)

    internal fun resetDecoder() {
        decoder.reset()
    }
}

/*
 * Drives a vending mainboard over hex frames. A check-free query confirms a local connection and
 * stands in for a version read. Opening a channel builds a frame stamped with an order code and
 * records it as the single pending vend. The context-aware spring parser then accepts only a
 * result whose command, order code and channel match that record. plan must run before results can
 * match. Each parse path feeds its own decoder instance, so input passed to one path never reaches
 * another path's decoder.
 */
package com.syravio.temon_mainboard.boards.huie.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HuiEProtocol(
    private val shipTime: Int = 8,
    private val orderCodeProvider: () -> String = Companion::currentOrderCode
) : MainBoardProtocol {
    init {
        // shipTime goes into the open-channel frame and the timeout; the default 8 gives (8 + 2) *
        // 1000 = 10000 ms.
        require(shipTime in 0..20)
    }

    private var activeVend: ActiveVend? = null
    private val verificationDecoder = HuiECompatFrameDecoder()
    private val passiveDecoder = HuiEFrameDecoder()
    private val versionDecoder = HuiEFrameDecoder()
    private val healthDecoder = HuiECompatFrameDecoder()
    private val springDecoder = HuiEFrameDecoder()
    private val vendLock = Any()

    override fun buffersConnectionFrames(): Boolean = true

    override fun localConnectVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOfNotNull(HuiECommandBuilder.checkFreeQuery()))

    /**
     * The verify plan holds one query, so only step 0 can pass; it passes once any decoded frame
     * is a check-free response.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 &&
            verificationDecoder.append(hexData).any { frame ->
                HuiEParser.isCheckFreeResponse(frame)
            }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        // maybe turns a null frame into an empty list rather than a list holding null.
        MainBoardCommand.ReadVersion -> HuiECommandBuilder.checkFreeQuery().maybe()
        is MainBoardCommand.OpenChannel -> openChannelFrame(command).maybe()
        else -> emptyList()
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        if (command !is MainBoardCommand.OpenChannel) {
            return super.plan(command)
        }
        // The code is fetched once, so the sent frame and the stored match key carry the same
        // value.
        val orderCode = orderCodeProvider()
        val request = openChannelFrame(command, orderCode) ?: return CommandPlan.unsupported()
        synchronized(vendLock) {
            // This replaces any earlier pending vend. trim().toInt() throws NumberFormatException
            // on a non-numeric channel. chType 2 expects reply command 0x50, and every other type
            // expects 0x60.
            activeVend = ActiveVend(
                channel = command.channel.trim().toInt(),
                responseCommand = if (command.chType == 2) 0x50 else 0x60,
                orderCode = orderCode,
                requestHex = request
            )
        }
        return CommandPlan.single(request).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.STREAM_STATE,
            timeoutMs = (shipTime + TIMEOUT_BUFFER_SECONDS) * 1_000L
        )
    }

    override fun isValidPassiveFrame(hexData: String?): Boolean =
        passiveDecoder.append(hexData).any { frame ->
            HuiEParser.parseVersion(frame) != null ||
                (!HuiEParser.isMotorRequest(frame) &&
                    HuiEParser.parseSpring(frame) != null)
        }

    override fun parseVersion(hexData: String?): ComDataBean.Version? {
        // A real version frame wins. Otherwise a check-free response yields an empty Version. The
        // health decoder is only fed when no version frame was found in this chunk.
        versionDecoder.append(hexData).firstNotNullOfOrNull { frame ->
            HuiEParser.parseVersion(frame)
        }?.let { return it }

        return if (
            healthDecoder.append(hexData).any { frame ->
                HuiEParser.isCheckFreeResponse(frame)
            }
        ) {
            ComDataBean.Version()
        } else {
            null
        }
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseLight(hexData: String?): Int = -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        springDecoder.append(hexData).firstNotNullOfOrNull { frame ->
            HuiEParser.parseSpring(frame)
        }

    override fun parseSpring(
        hexData: String?,
        context: VendCommandContext
    ): ComDataBean.DataStatus? {
        // Frames are decoded before the lock is taken. Frames that arrive while no vend is pending
        // are consumed and lost.
        val frames = springDecoder.append(hexData)
        return synchronized(vendLock) {
            val active = activeVend ?: return@synchronized null
            frames.firstNotNullOfOrNull { frame ->
                if (frame.hex == active.requestHex) return@firstNotNullOfOrNull null
                val vendResult = HuiEParser.parseVendResult(frame)
                // For example, a chType 2 vend on channel 5 needs command 0x50, the same order
                // code, status channel 5 and a context channel of 5.
                if (
                    vendResult == null ||
                    frame.command != active.responseCommand ||
                    vendResult.orderCode != active.orderCode ||
                    vendResult.status.channelNo != active.channel ||
                    context.channel.trim().toIntOrNull() != active.channel
                ) {
                    null
                } else {
                    // Clearing the record makes the match one-shot, so a repeated result frame
                    // returns null.
                    activeVend = null
                    vendResult.status
                }
            }
        }
    }

    /**
     * This parses the raw hex directly with no decoder and gives -1 when it is not a spring frame.
     */
    override fun parseOpenResult(hexData: String?): Int =
        HuiEParser.parseSpring(hexData)?.protocolCode ?: -1

    private fun openChannelFrame(
        command: MainBoardCommand.OpenChannel,
        orderCode: String = orderCodeProvider()
    ): String? = HuiECommandBuilder.openChannel(
        channel = command.channel,
        chType = command.chType,
        lightType = command.lightType,
        shipTime = shipTime,
        orderCode = orderCode
    )

    /**
     * A fixed order code only checks that a frame can be built, so the shared order-code clock
     * does not advance. The result is null when no frame can be built.
     */
    override fun vendPlanTimeoutMs(command: MainBoardCommand.OpenChannel): Long? =
        HuiECommandBuilder.openChannel(
            channel = command.channel,
            chType = command.chType,
            lightType = command.lightType,
            shipTime = shipTime,
            orderCode = VALIDATION_ORDER_CODE
        )?.let { (shipTime + TIMEOUT_BUFFER_SECONDS) * 1_000L }

    private fun String?.maybe(): List<String> = listOfNotNull(this)

    data class ActiveVend(
        val channel: Int,
        val responseCommand: Int,
        val orderCode: String,
        val requestHex: String
    )

    private companion object {
        const val VALIDATION_ORDER_CODE = "00000000000000"
        const val TIMEOUT_BUFFER_SECONDS = 2
        private val orderCodeLock = Any()
        private var lastOrderTimeMs = 0L

        // Order codes are timestamps kept at least one second apart so each one is unique.
        fun currentOrderCode(): String {
            val orderTimeMs: Long
            synchronized(orderCodeLock) {
                // If the last code used 5000 ms and the clock reads 5300, the new code uses 6000.
                orderTimeMs = maxOf(System.currentTimeMillis(), lastOrderTimeMs + 1_000L)
                lastOrderTimeMs = orderTimeMs
            }
            // A new SimpleDateFormat is made per call because instances are not thread-safe. It
            // formats in the default time zone.
            return SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date(orderTimeMs))
        }
    }
}

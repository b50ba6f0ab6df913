/*
 * Implements the board protocol for the DDS lock controller: DdsLockCommandBuilder builds the
 * command strings, and replies pass through one long-lived decoder so that split frames join
 * across calls. Planning an OpenChannel resets a failure counter. The context-aware spring parser
 * then reports a success reply at once, but reports failure replies only after three have arrived
 * for the targeted board and lock. Connection checks read lock 1 on the configured address and
 * pass on the first single-lock reply for it.
 */
package com.syravio.temon_mainboard.boards.dds_lock

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Accepts a five-byte reply with either header and a known state code; a null address or lock
 * matches any value.
 */
private fun isSingleResult(frame: ByteArray, address: Int?, lockNo: Int?) =
    frame.size == 5 && (frame[0].toInt() and 0xFF) in setOf(0x8A, 0x80) &&
        (frame[3].toInt() and 0xFF) in setOf(0x11, 0x22, 0x00) &&
        (address == null || (frame[1].toInt() and 0xFF) == address) &&
        (lockNo == null || (frame[2].toInt() and 0xFF) == lockNo)

private fun status(frame: ByteArray, channel: Int?) = ComDataBean.DataStatus().apply {
    protocolCode = frame[3].toInt() and 0xFF; protocolStateCode = protocolCode; channelNo = channel
}

/** DDS 锁控主板协议。 */
class DdsLockProtocol(private val mainAddress: Int = 1) : MainBoardProtocol {
    /**
     * The address is limited to 1..9, the same range the decoder accepts, so replies addressed
     * elsewhere are never decoded.
     */
    init {
        require(mainAddress in 1..9) { "DDS主板地址必须在01~09" }
    }

    companion object {
        /** 开锁重试间隔（毫秒）。 */
        const val OPEN_RETRY_INTERVAL_MS = 1_000L

        /** 单次开门命令总尝试次数。 */
        const val OPEN_ATTEMPTS = 3

        /** 开门成功状态码。 */
        const val OPEN_SUCCESS = 0x11

        /** 探测仓门编号。 */
        const val PROBE_LOCK_NO = 1
        /** 取货流程等待開门结果的超时时间(秒)。 */
        const val VEND_RESULT_TIMEOUT_SECONDS = 4
    }

    /**
     * This decoder keeps state and every parse method here shares it, so any of them may consume
     * bytes that another one buffered.
     */
    private val springDecoder = DdsLockFrameDecoder()
    /**
     * Counts non-success open replies since the last OpenChannel plan.
     */
    private val openFailureReplies = AtomicInteger(0)

    override fun actionPlan(action: JsonObject): CommandPlan = CommandPlan.unsupported()

    override fun buffersConnectionFrames() = true

    fun decodeFrames(hex: String?): List<ByteArray> = DdsLockParser.validFrames(hex)

    private fun connectionVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOf(DdsLockCommandBuilder.read(mainAddress, PROBE_LOCK_NO)))

    override fun switchVerifyPlan() = connectionVerifyPlan()

    override fun localConnectVerifyPlan() = connectionVerifyPlan()

    /**
     * Only the first verify step is answered; every later step returns false.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?) =
        step == 0 && springDecoder.append(hexData).any { isSingleResult(it, mainAddress, PROBE_LOCK_NO) }

    override fun plan(command: MainBoardCommand): CommandPlan {
        if (command !is MainBoardCommand.OpenChannel) return super.plan(command)
        // The counter restarts for each new open, so failures from an earlier open do not count
        // toward this one.
        openFailureReplies.set(0)
        val open = DdsLockCommandBuilder.open(command.targetBoardAddress, command.targetLockNo)
        return CommandPlan(
            listOf(FrameToSend(open, delayAfterMs = OPEN_RETRY_INTERVAL_MS)),
            timeoutMs = 3_000L,
            retryCount = 2
        )
    }

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> listOf(DdsLockCommandBuilder.open(command.targetBoardAddress, command.targetLockNo))
        is MainBoardCommand.ReadSpring -> listOf(DdsLockCommandBuilder.read(command.targetBoardAddress, command.targetLockNo))
        else -> emptyList()
    }

    override fun controllerPollsVendStatus(context: VendCommandContext) = false

    /**
     * Returns -1 when no single-lock reply is decoded.
     */
    override fun parseOpenResult(hexData: String?) = parseSpring(hexData)?.protocolCode ?: -1
    override fun parseLight(hexData: String?) = -1
    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null
    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    /**
     * Takes the first single-lock reply for any address or lock and leaves the failure counter
     * unchanged.
     */
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        springDecoder.append(hexData).firstOrNull { isSingleResult(it, null, null) }?.let { status(it, null) }

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        springDecoder.append(hexData).firstNotNullOfOrNull { frame ->
            if ((frame[0].toInt() and 0xFF) != 0x8A) return@firstNotNullOfOrNull null
            // 0x80 frames were already skipped; the rest must match the board and lock of the
            // context.
            if (!isSingleResult(frame, context.targetBoardAddress, context.targetLockNo)) return@firstNotNullOfOrNull null
            val code = frame[3].toInt() and 0xFF
            // Example: replies 0x22, 0x22, 0x22 yield null, then null, then a status with code
            // 0x22 once the counter reaches 3; a 0x11 reply is returned at once.
            val isFailureResult = code != OPEN_SUCCESS
            // 失败应答累计达到尝试次数后才上报
            if (!isFailureResult || openFailureReplies.incrementAndGet() >= OPEN_ATTEMPTS) status(frame, context.channel.toIntOrNull()) else null
        }
}

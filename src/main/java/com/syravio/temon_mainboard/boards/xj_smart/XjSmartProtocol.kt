/*
 * Translates generic main-board commands into XjSmart frames and decodes the board's replies.
 * Every builder call gets the same config boardId and the stamp fixed at construction. Channel
 * numbers map to board addresses 1..4 in blocks of 200. Opening a channel produces a four-frame
 * handshake plan that carries an XjSmartVendOperation as runtime data. Raw bytes pass through one
 * decoder instance that persists across acceptBytes calls until resetDecoder, while hex replies
 * are decoded separately through the codec.
 */
package com.syravio.temon_mainboard.boards.xj_smart

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class XjSmartProtocol(
    private val config: XjSmartConfig = XjSmartConfig(),
    private val stamp: XjSmartStamp = XjSmartStamp.now(),
) : MainBoardProtocol {
    private val decoder = XjSmartFrameDecoder(config.boardId)

    override fun buffersConnectionFrames(): Boolean = true

    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = false

    override fun localConnectVerifyPlan(): SwitchVerifyPlan = switchVerifyPlan()

    override fun switchVerifyPlan(): SwitchVerifyPlan = verifyPlan()

    /**
     * A reply is accepted only if it is a command 3 frame from address step + 1, so step 0 expects
     * address 1 and step 2 expects address 3.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        decodeFrame(hexData.orEmpty())?.let {
            it.command == 3 && it.address == (step + 1)
        } ?: false

    /**
     * Keeps only addresses 1..4 and sorts them in ascending order. A run mode outside 0..5 or a
     * failed builder drops that frame, which makes the sizes differ and the whole plan
     * unsupported. An empty map is also unsupported. A single frame is sent DIRECT and several are
     * sent as a DIRECT_SEQUENCE.
     */
    override fun runModeConfigPlan(runModeByAddress: Map<Int, Int>): CommandPlan {
        val requestedAddresses = runModeByAddress.keys.filter { it in 1..4 }
        val updates = requestedAddresses
            .associateWith(runModeByAddress::getValue)
            .toSortedMap()
        val frames = updates.mapNotNull { (address, runMode) ->
            if (runMode !in 0..5) return@mapNotNull null
            XjSmartCommandBuilder.setPollType(
                address = address,
                stepperCount = if (runMode == 0) 0x32 else 0,
                boardId = config.boardId,
                stamp = stamp,
            )?.let(::FrameToSend)
        }
        return if (frames.size == updates.size && frames.isNotEmpty()) {
            CommandPlan(
                frames = frames,
                sendMode = if (frames.size == 1) SendMode.DIRECT else SendMode.DIRECT_SEQUENCE,
            )
        } else CommandPlan.unsupported()
    }

    /**
     * ReadVersion and ReadTemp always target address 1. Unhandled commands and builder failures
     * give an empty list.
     */
    override fun encode(command: MainBoardCommand): List<String> {
        val frame = when (command) {
            MainBoardCommand.ReadVersion -> XjSmartCommandBuilder.readId(1, config.boardId, stamp)
            MainBoardCommand.ReadTemp -> XjSmartCommandBuilder.readTemperature(1, config.boardId, stamp)
            is MainBoardCommand.ReadTempAddress -> XjSmartCommandBuilder.readTemperature(command.address, config.boardId, stamp)
            is MainBoardCommand.OpenChannel -> startFrame(command)
            is MainBoardCommand.ReadSpring -> XjSmartCommandBuilder.readStatus(addressForChannel(command.channel), config.boardId, stamp)
            else -> return emptyList()
        }
        return listOfNotNull(frame)
    }

    /**
     * Only the first length bytes are fed to the decoder, and it returns the frames that are
     * complete.
     */
    internal fun acceptBytes(data: ByteArray, length: Int = data.size): List<XjSmartFrame> =
        decoder.append(data, length)

    internal fun resetDecoder() {
        decoder.reset()
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        // Commands other than OpenChannel fall back to the interface's default plan.
        if (command !is MainBoardCommand.OpenChannel) return super.plan(command)
        val address = addressForChannel(command.channel)
        val prepare = XjSmartCommandBuilder.readId(address, config.boardId, stamp)
            ?: return CommandPlan.unsupported()
        val setTime = XjSmartCommandBuilder.setTime(address, stamp, config.boardId)
            ?: return CommandPlan.unsupported()
        val start = startFrame(command) ?: return CommandPlan.unsupported()
        val verify = XjSmartCommandBuilder.readStatus(address, config.boardId, stamp)
            ?: return CommandPlan.unsupported()
        // addressForChannel falls back to address 1 for a channel that is not numeric, but this
        // check still rejects such a channel.
        val channelId = command.channel.trim().toIntOrNull() ?: return CommandPlan.unsupported()
        // The frames go out in this order: read id, set time, start vend, read status. Replies are
        // handled as a state stream within 11 seconds.
        return CommandPlan(
            frames = listOf(
                FrameToSend(prepare),
                FrameToSend(setTime),
                FrameToSend(start),
                FrameToSend(verify),
            ),
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            responseMode = ResponseMode.STREAM_STATE,
            timeoutMs = VEND_TIMEOUT_MS,
        ).apply {
            runtimeData = XjSmartVendOperation(channelId)
        }
    }

    override fun vendTimeoutRecovery(context: VendCommandContext): List<String> {
        val channelId = context.channel.trim().toIntOrNull() ?: return emptyList()
        // 200 channels per board address, addresses 1..4
        val address = (((channelId - 1).coerceAtLeast(0) / 200) + 1).coerceIn(1, 4)
        val frames = mutableListOf<String>()
        XjSmartCommandBuilder.setId(address, config.boardId, config.boardId, stamp)?.let(frames::add)
        // For address 1, setId is also sent to address 2.
        if (address == 1) {
            XjSmartCommandBuilder.setId(2, config.boardId, config.boardId, stamp)?.let(frames::add)
        }
        return frames
    }

    override fun parseOpenResult(hexData: String?): Int {
        val frame = decodeFrame(hexData.orEmpty()) ?: return -1
        // The result is the first data byte of a command 5 frame, and -1 otherwise.
        return if (frame.command == 5) frame.data?.getOrNull(0) ?: -1 else -1
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        decodeFrame(hexData.orEmpty())?.takeIf { it.command == 3 }?.status()

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = null

    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        val frame = decodeFrame(hexData.orEmpty()) ?: return null
        if (frame.command != 7) return null
        // signed 16-bit value in tenths of a degree
        val value = ((frame.data[0] shl 8) or frame.data[1]).toShort() / 10
        return ComDataBean.Temp().apply {
            address = frame.address
            cabinetTemp = value
            tmp1 = value
        }
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        decodeFrame(hexData.orEmpty())?.takeIf { it.command == 1 }?.let {
            ComDataBean.Version().apply { Version = it.hex }
        }

    override fun parseLight(hexData: String?): Int = -1

    private fun verifyPlan(): SwitchVerifyPlan {
        // Board count is clamped to 1..4, and an address whose builder fails is left out.
        val verify = (1..config.boardCount.coerceIn(1, 4)).mapNotNull { address ->
            XjSmartCommandBuilder.readStatus(address, config.boardId, stamp)
        }
        return SwitchVerifyPlan.strong(verify)
    }

    private fun startFrame(command: MainBoardCommand.OpenChannel): String? =
        XjSmartCommandBuilder.startVend(
            channel = command.channel,
            runMode = command.runMode.takeIf { it in 0..5 } ?: command.chType,
            infraredMode = command.lightType,
            actionTime = config.actionTime,
            boardId = config.boardId,
            stamp = stamp,
        )

    private fun addressForChannel(channel: String): Int {
        val number = channel.trim().toIntOrNull() ?: return 1
        return (((number - 1).coerceAtLeast(0) / 200) + 1).coerceIn(1, 4)
    }

    internal fun decodeFrame(hex: String): XjSmartFrame? = XjSmartFrameCodec.decode(hex, config.boardId)

    /**
     * Reads data bytes 0, 2 and 9, so the frame needs at least ten data bytes.
     */
    private fun XjSmartFrame.status(): ComDataBean.DataStatus =
        ComDataBean.DataStatus().apply {
            protocolStateCode = data[0]
            protocolCode = data[2]
            protocolDetectionCode = data[9]
        }

    companion object {
        const val DRIVER_ID = "xj_smart"
        const val VEND_TIMEOUT_MS = 11_000L
    }
}

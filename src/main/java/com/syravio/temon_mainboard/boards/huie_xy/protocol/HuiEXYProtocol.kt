/*
 * Adapts the vend codec to the main-board protocol interface. Only OpenChannel commands produce a
 * frame, and responses are judged by decoding a full frame. The light, spring, temperature and
 * version parsers report nothing.
 */
package com.syravio.temon_mainboard.boards.huie_xy.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.model.ComDataBean

class HuiEXYProtocol : MainBoardProtocol {
  companion object {
    const val DRIVER_ID = "huie_xy"
    const val VEND_TIMEOUT_MS = 60_000L
  }

  /**
   * A non-numeric channel becomes -1, which vend rejects, so the result is an empty list rather
   * than an exception.
   */
  override fun encode(command: MainBoardCommand): List<String> = when (command) {
    is MainBoardCommand.OpenChannel ->
      HuiEXYFrameCodec.vend(command.channel.toIntOrNull() ?: -1)
        ?.let { listOf(it) }
        .orEmpty()

    else -> emptyList()
  }

  override fun isValidPassiveFrame(hexData: String?): Boolean =
    HuiEXYFrameCodec.decode(hexData) != null

  override fun buffersConnectionFrames(): Boolean = true

  /**
   * Returns the frame's status byte, to be compared with the codec's STATUS constants, or -1 when
   * the text is not a valid frame.
   */
  override fun parseOpenResult(hexData: String?): Int =
    HuiEXYFrameCodec.decode(hexData)?.status ?: -1

  override fun parseLight(hexData: String?): Int = -1

  override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = null

  override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

  override fun parseVersion(hexData: String?): ComDataBean.Version? = null

  override fun localConnectVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

  override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

  /**
   * Commands other than OpenChannel fall back to the interface's default plan. An OpenChannel
   * whose channel cannot be encoded is reported as unsupported instead of sent. A valid one is
   * queued with polling, and its response is followed as a state stream for up to VEND_TIMEOUT_MS.
   */
  override fun plan(command: MainBoardCommand): CommandPlan {
    if (command !is MainBoardCommand.OpenChannel) return super.plan(command)
    val frame = encode(command).firstOrNull() ?: return CommandPlan.unsupported()
    return CommandPlan(
      frames = listOf(FrameToSend(frame)),
      sendMode = SendMode.QUEUED_POLLING,
      responseMode = ResponseMode.STREAM_STATE,
      timeoutMs = VEND_TIMEOUT_MS
    )
  }
}

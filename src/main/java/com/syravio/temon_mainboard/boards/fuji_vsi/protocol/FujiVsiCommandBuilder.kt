/*
 * Builds VSI-variant Fuji frames as hex strings by forwarding each call to one shared
 * FujiCommandBuilder set to FujiProtocolVariant.VSI, so callers need no builder of their own.
 * Session-bearing calls default the session id to 1, and the query and open calls default payType
 * to 0x31. Checksum and frame validation go straight to FujiFrameCodec rather than through the
 * delegate.
 */
package com.syravio.temon_mainboard.boards.fuji_vsi.protocol

import com.syravio.temon_mainboard.boards.fuji.protocol.FujiCommandBuilder
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiFrameCodec
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant

// 负责”拼装报文”的单例工具。
// 需要发送”打开货道”等指令时，直接调用 openChannel 等函数，
// 它会把拼好的 Hex 串返回给你。
@Suppress("unused")
object FujiVsiCommandBuilder {
    private val delegate = FujiCommandBuilder(FujiProtocolVariant.VSI)

    fun withSessionId(hexData: String?, sessionId: Int): String? = delegate.withSessionId(hexData, sessionId)

    fun getStatus(type: Int, sessionId: Int = 1): String? = delegate.getStatus(type, sessionId)

    fun getInfo(type: Int, sessionId: Int = 1): String? = delegate.getInfo(type, sessionId)

    fun queryChannel(
        channel: String,
        price: Int,
        payType: Int = 0x31,
        sessionId: Int = 1,
    ): String? = delegate.queryChannel(channel, price, payType, sessionId)

    fun openChannel(
        channel: String,
        price: Int,
        payType: Int = 0x31,
        sessionId: Int = 1,
    ): String? = delegate.openChannel(channel, price, payType, sessionId)

    fun ack(sessionId: Int = 1): String = delegate.ack(sessionId)

    fun nak(sessionId: Int = 1): String = delegate.nak(sessionId)

    /**
     * When the codec yields no checksum, this returns an empty string instead of null.
     */
    fun checksum(body: String): String = FujiFrameCodec.checksum(body).orEmpty()

    /**
     * Returns false for null input, for data the codec yields no command from, and for a command
     * outside the VSI variant's command set.
     */
    fun isValidFrame(hexData: String?): Boolean {
        val command = FujiFrameCodec.parse(hexData)?.command ?: return false
        return command in FujiProtocolVariant.VSI.allCommands
    }
}

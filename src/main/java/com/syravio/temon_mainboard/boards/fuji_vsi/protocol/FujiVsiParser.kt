/*
 * Classifies incoming VSI-variant Fuji frames and pulls out their session id and spring status,
 * forwarding each call to one shared FujiParser set to FujiProtocolVariant.VSI. The FRAME_
 * constants expose the command bytes for poll, ack, nak and vend-report frames, but none of the
 * methods here read them.
 */
package com.syravio.temon_mainboard.boards.fuji_vsi.protocol

import com.syravio.temon_mainboard.boards.fuji.protocol.FujiParser
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant
import com.syravio.temon_mainboard.model.ComDataBean

// 负责”解读”返回报文的单例工具。
// 判断收到的 hexData 属于哪种帧，并提取会话号和货道状态。
@Suppress("unused")
object FujiVsiParser {
    const val FRAME_POLL: Int = 0xA2
    const val FRAME_ACK: Int = 0xA0
    const val FRAME_NAK: Int = 0xA1
    const val FRAME_VEND_REPORT: Int = 0xE5

    private val delegate = FujiParser(FujiProtocolVariant.VSI)

    fun isPoll(hexData: String?): Boolean = delegate.isPoll(hexData)

    fun isVendReport(hexData: String?): Boolean = delegate.isVendReport(hexData)

    fun isAck(hexData: String?): Boolean = delegate.isAck(hexData)

    fun isNak(hexData: String?): Boolean = delegate.isNak(hexData)

    /**
     * The result is nullable, so callers must handle a frame with no readable session id.
     */
    fun sessionId(hexData: String?): Int? = delegate.sessionId(hexData)

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? = delegate.parseSpring(hexData)

    fun isValidFrame(hexData: String?): Boolean = delegate.isValidFrame(hexData)
}

/*
 * Builds standard-variant Fuji command frames as hex strings by forwarding each call to one
 * FujiCommandBuilder fixed to FujiProtocolVariant.STANDARD, and checks received frames against
 * that variant's command set.
 */
package com.syravio.temon_mainboard.boards.fuji_std.protocol

import com.syravio.temon_mainboard.boards.fuji.protocol.FujiCommandBuilder
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiFrameCodec
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant

object FujiStdCommandBuilder {
    private val delegate = FujiCommandBuilder(FujiProtocolVariant.STANDARD)

    fun getStatus(type: Int, sessionId: Int = 1): String? = delegate.getStatus(type, sessionId)

    fun getInfo(type: Int, sessionId: Int = 1): String? = delegate.getInfo(type, sessionId)

    fun queryChannel(channel: String, price: Int, payType: Int = 0x31, sessionId: Int = 1): String? =
        delegate.queryChannel(channel, price, payType, sessionId)

    fun openChannel(channel: String, price: Int, payType: Int = 0x31, sessionId: Int = 1): String? =
        delegate.openChannel(channel, price, payType, sessionId)

    fun withSessionId(hexData: String?, sessionId: Int): String? = delegate.withSessionId(hexData, sessionId)

    fun ack(sessionId: Int = 1): String = delegate.ack(sessionId)

    fun nak(sessionId: Int = 1): String = delegate.nak(sessionId)

    /**
     * A null checksum from the codec becomes an empty string, so this never returns null.
     */
    fun checksum(body: String): String = FujiFrameCodec.checksum(body).orEmpty()

    fun isValidFrame(hexData: String?): Boolean {
        // Input the codec cannot parse is invalid; a parsed frame passes only if its command is in
        // the STANDARD variant's command set.
        val frame = FujiFrameCodec.parse(hexData) ?: return false
        return frame.command in FujiProtocolVariant.STANDARD.allCommands
    }
}

/*
 * Reads received standard-variant Fuji hex frames by forwarding every call to one FujiParser fixed
 * to FujiProtocolVariant.STANDARD, which does all the parsing.
 */
package com.syravio.temon_mainboard.boards.fuji_std.protocol

import com.syravio.temon_mainboard.boards.fuji.protocol.FujiParser
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant
import com.syravio.temon_mainboard.model.ComDataBean

object FujiStdParser {
    const val FRAME_ACK = 0xB0
    const val FRAME_NAK = 0xB1
    const val FRAME_POLL = 0xB2
    const val FRAME_VEND_REPORT = 0xC5

    /**
     * Built once with the object, so every call shares the same STANDARD-variant parser.
     */
    private val delegate = FujiParser(FujiProtocolVariant.STANDARD)

    fun sessionId(hexData: String?): Int? = delegate.sessionId(hexData)

    fun isValidFrame(hexData: String?): Boolean = delegate.isValidFrame(hexData)

    fun isAck(hexData: String?): Boolean = delegate.isAck(hexData)

    fun isNak(hexData: String?): Boolean = delegate.isNak(hexData)

    fun isPoll(hexData: String?): Boolean = delegate.isPoll(hexData)

    fun isVendReport(hexData: String?): Boolean = delegate.isVendReport(hexData)

    /**
     * Returns the spring status as a ComDataBean.DataStatus, or null when the delegate produces
     * none.
     */
    fun parseSpring(hexData: String?): ComDataBean.DataStatus? = delegate.parseSpring(hexData)
}

/*
 * Turns one hex-string response into data beans by passing it through a fresh decoder and taking
 * the first valid frame whose address is DEFAULT_ADDRESS. Because each call builds its own
 * decoder, no bytes carry over between calls, so a frame split across two strings is never found.
 * parseSpring copies state, error and detail into status codes, while parseTemp reads error and
 * detail as signed bytes.
 */
package com.syravio.temon_mainboard.boards.tcn_green_spring.protocol

import com.syravio.temon_mainboard.model.ComDataBean

/**
 * 串口数据先经 [TcnGreenSpringFrameDecoder] 验证并选出目标地址帧。
 */
object TcnGreenSpringParser {

    private const val DEFAULT_ADDRESS = 0

    internal fun checkedFrame(
        hexData: String?,
        expectedAddress: Int = DEFAULT_ADDRESS
    ): TcnGreenSpringFrame? {
        // Frames with any other address are skipped, even when their checksum is valid.
        return TcnGreenSpringFrameDecoder()
            .append(hexData)
            .firstOrNull { it.address == expectedAddress }
    }

    fun isValidFrame(hexData: String?): Boolean {
        return checkedFrame(hexData) != null
    }

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val frame = checkedFrame(hexData) ?: return null
        val statusBean = ComDataBean.DataStatus()
        statusBean.protocolStateCode = frame.state
        statusBean.protocolCode = frame.error
        statusBean.protocolDetectionCode = frame.detail
        return statusBean
    }

    fun parseTemp(hexData: String?): ComDataBean.Temp? {
        val frame = checkedFrame(hexData) ?: return null
        val tempStatus = ComDataBean.Temp()
        // toByte() reinterprets 0..255 as signed, so 0xFB becomes -5 while 0x19 stays 25.
        tempStatus.tmp1 = frame.error.toByte().toInt()
        tempStatus.tmp2 = frame.detail.toByte().toInt()
        return tempStatus
    }
}

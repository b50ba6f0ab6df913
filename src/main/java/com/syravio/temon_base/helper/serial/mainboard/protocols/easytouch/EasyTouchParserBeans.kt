package com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchParser

/*
 * EasyTouchParser is shared with the new stack (temon_mainboard easy_touch); these two readings give
 * this stack's own ComDataBean types.
 */

fun EasyTouchParser.toTemp(config: EasyTouchParser.SystemConfig): ComDataBean.Temp {
    return ComDataBean.Temp().apply {
        address = config.address
        cabinetTemp = config.leftActualTemp
        tmp1 = config.leftActualTemp
        tmp2 = config.rightActualTemp
        tmp1SetL = config.coolingTarget
        tmp1SetH = config.heatingTarget
    }
}

/** This stack's DataStatus carries vend results only (channelResult is the board's result code). */
fun EasyTouchParser.parseSpring(hexData: String?): ComDataBean.DataStatus? {
    val result = vendResult(hexData) ?: return null
    return ComDataBean.DataStatus().apply {
        channelNo = result.channel
        channelResult = result.result
    }
}

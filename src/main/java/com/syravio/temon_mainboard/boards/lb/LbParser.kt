/*
 * Turns decoded LB frames into ComDataBean results by command code: 1 is version, 3 is status, 5
 * is open result and 7 is temperature. Each parse method decodes hex through LbFrameCodec and
 * rejects any address outside LbCommandBuilder.VALID_ADDRESSES.
 */
package com.syravio.temon_mainboard.boards.lb

import com.syravio.temon_mainboard.model.ComDataBean

object LbParser {
    fun status(frame: LbFrame): ComDataBean.DataStatus? {
        if (frame.command != 3) return null
        return ComDataBean.DataStatus().apply {
            protocolStateCode = frame.data[0]
            protocolCode = frame.data[2]
            protocolDetectionCode = frame.data[9]
        }
    }

    fun parseSpring(hexData: String?, adjustedCrc: Boolean = true): ComDataBean.DataStatus? {
        val frame = LbFrameCodec.decode(hexData, adjustedCrc) ?: return null
        if (frame.address !in LbCommandBuilder.VALID_ADDRESSES || frame.command != 3) {
            return null
        }
        return status(frame)
    }

    fun parseOpenResult(hexData: String?, adjustedCrc: Boolean = true): Int {
        val frame = LbFrameCodec.decode(hexData, adjustedCrc)
        // Returns -1 for a bad CRC, a wrong address or a command other than 5, and otherwise the
        // first data byte.
        if (frame == null || frame.address !in LbCommandBuilder.VALID_ADDRESSES || frame.command != 5) return -1
        val data = frame.data
        return data[0]
    }

    fun parseTemp(hexData: String?, adjustedCrc: Boolean = true, addressOffset: Int = 0): ComDataBean.Temp? {
        val frame = LbFrameCodec.decode(hexData, adjustedCrc) ?: return null
        if (frame.address !in LbCommandBuilder.VALID_ADDRESSES || frame.command != 7) return null
        val data = frame.data
        // Data bytes 0 and 1 form a signed big-endian value, and integer division by 10 then
        // truncates: FF 9C is -100, giving -10.
        val temp = (((data[0] shl 8) or data[1]).toShort() / 10)
        val address = frame.address - addressOffset
        return ComDataBean.Temp().apply {
            this.address = address
            cabinetTemp = temp
            // cabinetTemp is always set, tmp2 only when the offset address is 2, and tmp1
            // otherwise.
            if (address == 2) tmp2 = temp else tmp1 = temp
        }
    }

    fun parseVersion(hexData: String?, adjustedCrc: Boolean = true): ComDataBean.Version? {
        val frame = LbFrameCodec.decode(hexData, adjustedCrc) ?: return null
        if (frame.address !in LbCommandBuilder.VALID_ADDRESSES || frame.command != 1) return null
        return ComDataBean.Version().apply {
            // The first 36 hex characters are the 18 address, command and data bytes, which leaves
            // out the CRC.
            Version = frame.hex.take(36)
        }
    }
}

/*
 * Decodes fixed 20-byte replies framed by AA4456 and a trailing AA into spring results and
 * temperatures. checkHexData validates only the first 40 hex digits of the input, ignoring
 * anything after them. Both parsers then branch on byte 3 as a command type and read fixed
 * offsets, returning null on any mismatch.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dw105;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_base.helper.serial.ComDataBean.DataStatus;
import com.syravio.temon_base.helper.serial.ComDataBean.Temp;
import com.syravio.temon_mainboard.codec.SerialDataUtils;

public class Dw105Parser {
    /**
     * A frame is 20 bytes: 17 body bytes covered by the CRC, 2 CRC bytes, then the AA trailer.
     */
    private static final int FRAME_HEX_LENGTH = 40;
    private static final int BODY_HEX_LENGTH = 34;

    public static DataStatus parseSpring(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null) return null;
        int cabinetType = Integer.parseInt(frameHex.substring(6, 8), 16);
        // Only types 2 and 5 are spring replies, and type 5 always reports channel result 9.
        if (cabinetType != 2 && cabinetType != 5) return null;
        DataStatus result = new DataStatus();
        if (cabinetType == 5) {
            result.setChannelResult(9);
            result.setLightResult(0);
            return result;
        }
        // A zero byte 5 means success; otherwise byte 7 is the error code, with 0 reported as 6,
        // so bytes 01 and 00 give 6 while 01 and 03 give 3.
        int isSuccess = Integer.parseInt(frameHex.substring(10, 12), 16);
        if (isSuccess == 0) {
            result.setChannelResult(0);
        } else {
            int errorCode = Integer.parseInt(frameHex.substring(14, 16), 16);
            result.setChannelResult(errorCode == 0 ? 6 : errorCode);
        }
        result.setLightResult(0);
        return result;
    }

    public static Temp parseTemp(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null) return null;
        int cmdType = Integer.parseInt(frameHex.substring(6, 8), 16);
        // Type 12 (0x0C) is a temperature reply: byte 4 is the cabinet and byte 6 an unsigned 0 to
        // 255 temperature, routed to tmp2, tmp3 or tmp1.
        if (cmdType != 12) return null;
        int cabinetNo = Integer.parseInt(frameHex.substring(8, 10), 16);
        int temp = Integer.parseInt(frameHex.substring(12, 14), 16);
        Temp result = new Temp();
        result.setAddress(cabinetNo);
        result.setCabinetTemp(temp);
        if (cabinetNo == 2) {
            result.setTmp2(temp);
        } else if (cabinetNo == 3) {
            result.setTmp3(temp);
        } else {
            result.setTmp1(temp);
        }
        return result;
    }


    private static String checkHexData(String data) {
        if (data == null || data.trim().isEmpty()) return null;
        String dataHex = data.replaceAll("\\s", "").toUpperCase();
        if (dataHex.length() < FRAME_HEX_LENGTH) return null; // 判断数据长度
        String frameHex = dataHex.substring(0, FRAME_HEX_LENGTH); // 只取有效的数据位
        if (!frameHex.startsWith("AA4456") || !frameHex.endsWith("AA")) return null; // 格式必须以 AA4456 开头，以 AA 结尾
        // 校验CRC16
        String crc16Hex = frameHex.substring(34, 38); // crc16Hex
        // The CRC sits at bytes 17 and 18, just before the trailer, so the trailer byte is outside
        // the checked range.
        int[] crc16Barr = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(frameHex.substring(0, BODY_HEX_LENGTH))); // 实际计算的crc16
        String arr = CRC16Util.getCrc(crc16Barr).toUpperCase();
        if (!arr.equals(crc16Hex)) return null; // CRC 校验不通过
        return frameHex;
    }
}

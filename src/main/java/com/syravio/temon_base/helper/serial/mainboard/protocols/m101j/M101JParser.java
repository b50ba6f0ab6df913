/*
 * Decodes 20-byte replies, given as hex text, whose first two bytes select the kind: 0003 for a
 * spring result or version, 0005 for an open result, 0007 for temperature, and 0008 for light.
 * checkHexData accepts any input whose first 18 bytes match the CRC in bytes 18 and 19. Each
 * parser then checks its prefix and reads fixed offsets, returning null or -1 on mismatch.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.m101j;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_base.helper.serial.ComDataBean.DataStatus;
import com.syravio.temon_base.helper.serial.ComDataBean.Temp;
import com.syravio.temon_base.helper.serial.ComDataBean.Version;
import com.syravio.temon_mainboard.codec.SerialDataUtils;

public class M101JParser {
    /**
     * Bytes 0 to 17 are the CRC-covered body and bytes 18 and 19 are the CRC, with no header or
     * trailer check.
     */
    private static final int FRAME_HEX_LENGTH = 40;
    private static final int BODY_HEX_LENGTH = 36;

    public static DataStatus parseSpring(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null) return null;
        if (!frameHex.startsWith("0003")) return null;
        // Byte 2 equal to 2 means byte 4 holds the error code; any other value reports 9.
        int isSuccess = Integer.parseInt(frameHex.substring(4, 6), 16);
        int errorCode = 9;
        if (isSuccess == 2) {
            errorCode = Integer.parseInt(frameHex.substring(8, 10), 16);
        }
        DataStatus result = new DataStatus();
        result.setChannelResult(errorCode);
        result.setLightResult(0);
        return result;
    }

    public static int parseLight(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null) return -1;
        if (!frameHex.startsWith("0008")) return -1;
        // The light state is byte 5.
        return Integer.parseInt(frameHex.substring(10, 12), 16);
    }

    public static Temp parseTemp(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null) return null;
        if (!frameHex.startsWith("0007")) return null;
        // Bytes 2 and 3 are an unsigned 16-bit value in tenths, and integer division truncates
        // before the offset, so 0x00FF = 255 gives 25 - 2 = 23.
        int temp = Integer.parseInt(frameHex.substring(4, 8), 16);
        Temp result = new Temp();
        result.setTmp1(temp / 10 - 2); // 这里的温度要减2度处理
        return result;
    }

    public static Version parseVersion(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null) return null;
        // The 0003 prefix is the same as parseSpring's, so any spring reply also parses as a
        // version; the result is the raw hex of the 18 body bytes, not decoded text.
        if (!frameHex.startsWith("0003")) return null;
        Version result = new Version();
        result.setVersion(frameHex.substring(0, 36));
        return result;
    }

    public static int parseOpenResult(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null) return -1;
        if (!frameHex.startsWith("0005")) return -1;
        // Returns byte 2 as 0 to 255.
        return Integer.parseInt(frameHex.substring(4, 6), 16);
    }

    private static String checkHexData(String data) {
        if (data == null || data.trim().isEmpty()) return null;
        String dataHex = data.replaceAll("\\s", "").toUpperCase();
        if (dataHex.length() < FRAME_HEX_LENGTH) return null; // 判断数据长度
        String frameHex = dataHex.substring(0, FRAME_HEX_LENGTH); // 只取有效的数据位
        // 校验CRC16
        String crc16Hex = frameHex.substring(BODY_HEX_LENGTH, FRAME_HEX_LENGTH); // crc16Hex
        int[] crc16Barr = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(frameHex.substring(0, BODY_HEX_LENGTH))); // 实际计算的crc16
        String arr = CRC16Util.getCrc(crc16Barr).toUpperCase();
        if (!arr.equals(crc16Hex)) return null; // CRC 校验不通过
        return frameHex;
    }
}

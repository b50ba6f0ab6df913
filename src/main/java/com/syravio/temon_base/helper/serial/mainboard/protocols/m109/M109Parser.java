/*
 * Decodes 20-byte replies, given as hex text, selected by a two-byte prefix. The prefixes are 002B
 * for layer switches, 000C or 000D for light, 0005 for open result, 0003 for spring result, 0007
 * for temperature and 0001 for version. checkHexData keeps the first 20 bytes only when the CRC
 * over bytes 0 to 17 matches bytes 18 and 19. Each parser then checks its prefix and reads fixed
 * offsets, returning null or -1 otherwise.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.m109;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_base.helper.serial.ComDataBean.DataStatus;
import com.syravio.temon_base.helper.serial.ComDataBean.Temp;
import com.syravio.temon_base.helper.serial.ComDataBean.Version;
import com.syravio.temon_mainboard.codec.SerialDataUtils;
import com.syravio.temon_base.helper.util.ParseUtil;

public class M109Parser {

    private static final int FRAME_HEX_LENGTH = 40;
    private static final int BODY_HEX_LENGTH = 36;

    public static int[] parseLayerSwitch(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null || frameHex.isEmpty()) return null;
        if (!frameHex.startsWith("002B")) return null;
        // Eleven one-byte layer values come from bytes 2 to 12, so layers[0] is hex digits 4 and 5
        // and layers[10] is digits 24 and 25.
        int[] layers = new int[11];
        for (int i = 0; i < layers.length; i++) {
            int start = 4 + i * 2;
            layers[i] = Integer.parseInt(frameHex.substring(start, start + 2), 16);
        }
        return layers;
    }

    public static int parseLight(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null || frameHex.isEmpty()) return -1;
        // Both 000C and 000D replies carry the light state in byte 2.
        if (!frameHex.startsWith("000C") && !frameHex.startsWith("000D")) return -1;
        return Integer.parseInt(frameHex.substring(4, 6), 16);
    }

    public static int parseOpenResult(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null || frameHex.isEmpty()) return -1;
        if (!frameHex.startsWith("0005")) return -1;
        // Returns byte 2 as 0 to 255.
        return Integer.parseInt(frameHex.substring(4, 6), 16);
    }

    public static DataStatus parseSpring(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null || frameHex.isEmpty()) return null;
        if (!frameHex.startsWith("0003")) return null;
        // Byte 2 equal to 2 makes byte 4 the error code and byte 11 the light result; otherwise
        // channel 9 and light 0 are reported.
        int isSuccess = Integer.parseInt(frameHex.substring(4, 6), 16);
        int errorCode = 9;
        int light = 0;
        if (isSuccess == 2) {
            errorCode = Integer.parseInt(frameHex.substring(8, 10), 16);
            light = Integer.parseInt(frameHex.substring(22, 24), 16);
        }
        DataStatus result = new DataStatus();
        result.setChannelResult(errorCode);
        result.setLightResult(light);
        return result;
    }

    public static Temp parseTemp(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null || frameHex.isEmpty()) return null;
        if (!frameHex.startsWith("0007")) return null;
        Temp result = new Temp();
        // Bytes 2 and 3 are handed as four hex digits to ParseUtil for conversion.
        result.setTmp1(ParseUtil.INSTANCE.hexToTemperature(frameHex.substring(4, 8)));
        return result;
    }

    public static Version parseVersion(String data) {
        String frameHex = checkHexData(data);
        if (frameHex == null || frameHex.isEmpty()) return null;
        if (!frameHex.startsWith("0001")) return null;
        Version result = new Version();
        // The version is bytes 2 to 13, kept as 24 raw hex digits.
        result.setVersion(frameHex.substring(4, 28));
        return result;
    }

    /**
     * Checks only length and CRC, with no header or trailer test, and rejects input shorter than
     * 40 hex digits after whitespace removal.
     */
    private static String checkHexData(String data) {
        if (data == null || data.trim().isEmpty()) return null;
        String dataHex = data.replaceAll("\\s", "").toUpperCase();
        if (dataHex.length() < FRAME_HEX_LENGTH) return null;
        String frameHex = dataHex.substring(0, FRAME_HEX_LENGTH);
        String crc16Hex = frameHex.substring(BODY_HEX_LENGTH, FRAME_HEX_LENGTH);
        int[] crc16Barr = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(frameHex.substring(0, BODY_HEX_LENGTH)));
        String arr = CRC16Util.getCrc(crc16Barr).toUpperCase();
        if (!arr.equals(crc16Hex)) return null;
        return frameHex;
    }
}

/*
 * Decodes 40-character hex-text replies from an M109 board. checkHexData removes whitespace,
 * normalises case, keeps the first 40 characters and requires the CRC over the first 18 bytes to
 * match the final two. Each public method then accepts only frames whose first two bytes carry its
 * own type prefix and reads fixed byte offsets, returning null or -1 on any mismatch. Temperature
 * conversion is handed to ParseUtil.
 */
package com.syravio.temon_mainboard.boards.m109.protocol;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_mainboard.codec.ParseUtil;
import com.syravio.temon_mainboard.codec.SerialDataUtils;
import com.syravio.temon_mainboard.model.ComDataBean.DataStatus;
import com.syravio.temon_mainboard.model.ComDataBean.Temp;
import com.syravio.temon_mainboard.model.ComDataBean.Version;

/**
 * M109协议解析器。
 */
public class M109Parser {

    private static final int FRAME_HEX_LENGTH = 40;
    private static final int BODY_HEX_LENGTH = 36;

    /**
     * 校验M109协议帧长度和CRC。
     */
    private static String checkHexData(String data) {
        if (data == null || data.trim().isEmpty()) {
            return null;
        }
        data = data.replaceAll("\\s", "").toUpperCase();
        if (data.length() < FRAME_HEX_LENGTH) {
            return null;
        }
        String data40 = data.substring(0, FRAME_HEX_LENGTH);
        // Characters 36 to 39 are the CRC, so nothing follows it inside the kept frame.
        String crc = data40.substring(BODY_HEX_LENGTH, BODY_HEX_LENGTH + 4);
        byte[] mBuffer = SerialDataUtils.HexToByteArr(data40.substring(0, BODY_HEX_LENGTH));
        String resultCRC = CRC16Util.getCrc(CRC16Util.calcCrc16(mBuffer)).toUpperCase();
        if (!resultCRC.equals(crc)) {
            return null;
        }
        return data40;
    }

    /**
     * 解析M109弹簧状态和检测状态。
     */
    public static DataStatus parseSpring(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || data.isEmpty()) {
            return null;
        }
        if (!data.startsWith("0003")) {
            return null;
        }
        int protocolStateCode = Integer.parseInt(data.substring(4, 6), 16);
        int protocolCode = Integer.parseInt(data.substring(8, 10), 16);
        // Besides the state in byte 2 and the code in byte 4, byte 11 supplies the detection code.
        int protocolDetectionCode = Integer.parseInt(data.substring(22, 24), 16);
        DataStatus info = new DataStatus();
        info.setProtocolStateCode(protocolStateCode);
        info.setProtocolCode(protocolCode);
        info.setProtocolDetectionCode(protocolDetectionCode);
        return info;
    }

    /**
     * 解析M109开门状态和失败原因。
     */
    public static int parseOpenResult(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || data.isEmpty()) {
            return -1;
        }
        if (!data.startsWith("0005")) {
            return -1;
        }
        int errorCode = Integer.parseInt(data.substring(4, 6), 16);
        return errorCode;
    }

    /**
     * 解析M109灯控应答状态。
     */
    public static int parseLight(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || data.isEmpty()) {
            return -1;
        }
        // Two reply types share this parser, and the returned byte 2 does not tell the caller
        // which prefix matched.
        if (!(data.startsWith("000C") || data.startsWith("000D"))) {
            return -1;
        }
        int code = Integer.parseInt(data.substring(4, 6), 16);
        return code;
    }

    /**
     * 解析M109层开关应答的11个状态字节。
     */
    public static int[] parseLayerSwitch(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || data.isEmpty()) {
            return null;
        }
        if (!data.startsWith("002B")) {
            return null;
        }
        // Eleven consecutive bytes are copied in order, so codes[0] is byte 2 and codes[10] is
        // byte 12, ending at character 26, inside the CRC-covered body.
        int[] codes = new int[11];
        // Starting at character 4 skips the two prefix bytes already checked.
        int index = 4;
        for (int i = 0; i < codes.length; i++) {
            String code = data.substring(index, index + 2);
            codes[i] = Integer.parseInt(code, 16);
            index += 2;
        }
        return codes;
    }

    /**
     * 解析M109温度数据。
     */
    public static Temp parseTemp(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || data.isEmpty()) {
            return null;
        }
        if (!data.startsWith("0007")) {
            return null;
        }
        Temp temp = new Temp();
        // Bytes 2 and 3 are passed as four hex characters, and the converter's integer result is
        // stored unchanged in tmp1.
        String full = data.substring(4, 8);
        int hex = ParseUtil.INSTANCE.hexToTemperature(full);
        temp.setTmp1(hex);
        return temp;
    }

    /**
     * 解析M109版本应答数据。
     */
    public static Version parseVersion(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || data.isEmpty()) {
            return null;
        }
        if (!data.startsWith("0001")) {
            return null;
        }
        Version version = new Version();
        // Characters 4 to 27 are bytes 2 to 13, kept as 24 hex characters of version text; body
        // bytes 14 to 17 are not included.
        String len = data.substring(4, 28);
        version.setVersion(len);
        return version;
    }
}

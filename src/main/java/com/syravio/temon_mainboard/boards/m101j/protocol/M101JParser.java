/*
 * Turns 40-character hex-text replies from an M101J board into a spring status, door-open result,
 * light status, version text or temperature. Each public method runs checkHexData, which strips
 * whitespace, uppercases the text, keeps the first 40 characters and compares a CRC over the first
 * 18 bytes with the last two. The reply type is then chosen by its first two bytes. Object results
 * use null for rejection and int results use -1, which no single-byte field (0 to 255) can equal.
 */
package com.syravio.temon_mainboard.boards.m101j.protocol;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_mainboard.codec.SerialDataUtils;
import com.syravio.temon_mainboard.model.ComDataBean.DataStatus;
import com.syravio.temon_mainboard.model.ComDataBean.Temp;
import com.syravio.temon_mainboard.model.ComDataBean.Version;

/**
 * M101J子协议解析。
 */
public class M101JParser {

    private static final int FRAME_HEX_LENGTH = 40;
    /**
     * With no head or tail, the 36-character body is followed directly by the 4-character CRC.
     */
    private static final int BODY_HEX_LENGTH = 36;

    /**
     * 校验M101J协议帧长度和CRC。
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
        String crc = data40.substring(BODY_HEX_LENGTH, BODY_HEX_LENGTH + 4);
        byte[] mBuffer = SerialDataUtils.HexToByteArr(data40.substring(0, BODY_HEX_LENGTH));
        String resultCRC = CRC16Util.getCrc(CRC16Util.calcCrc16(mBuffer)).toUpperCase();
        if (!resultCRC.equals(crc)) {
            return null;
        }
        return data40;
    }

    /**
     * 解析M101J弹簧状态。
     */
    public static DataStatus parseSpring(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || !data.startsWith("0003")) {
            return null;
        }
        // Byte 2 becomes the state code and byte 4 the code; byte 3 is skipped.
        int protocolStateCode = Integer.parseInt(data.substring(4, 6), 16);
        int protocolCode = Integer.parseInt(data.substring(8, 10), 16);
        DataStatus info = new DataStatus();
        info.setProtocolStateCode(protocolStateCode);
        info.setProtocolCode(protocolCode);
        return info;
    }

    /**
     * 解析M101J开门状态和失败原因。
     */
    public static int parseOpenResult(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || !data.startsWith("0005")) {
            return -1;
        }
        // The open result is the single byte 2, so a valid result lies between 0 and 255.
        int errorCode = Integer.parseInt(data.substring(4, 6), 16);
        return errorCode;
    }

    /**
     * 解析M101J灯控应答状态。
     */
    public static int parseLight(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || !data.startsWith("0008")) {
            return -1;
        }
        // The light status comes from byte 5, not from byte 2 as in parseOpenResult.
        int errorCode = Integer.parseInt(data.substring(10, 12), 16);
        return errorCode;
    }

    /**
     * 解析M101J版本应答数据。
     */
    public static Version parseVersion(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || !data.startsWith("0003")) {
            return null;
        }
        Version version = new Version();
        // The version is the whole CRC-covered body, prefix included, kept as 36 hex characters
        // rather than decoded.
        String len = data.substring(0, 36);
        version.setVersion(len);
        return version;
    }

    /**
     * 解析M101J温度数据。
     */
    public static Temp parseTemp(String originalData) {
        String data = checkHexData(originalData);
        if (data == null || !data.startsWith("0007")) {
            return null;
        }
        // Bytes 2 and 3 are read as one big-endian value, divided by 10 with integer truncation
        // and then lowered by 2, so 0x0104 is 260, which gives 26 - 2 = 24.
        String s = data.substring(4, 8);
        int num = Integer.parseInt(s, 16);
        Temp temp = new Temp();
        int sss = num / 10 - 2;
        temp.setTmp1(sss);
        return temp;
    }
}

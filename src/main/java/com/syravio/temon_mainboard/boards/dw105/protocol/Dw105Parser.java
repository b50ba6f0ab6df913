/*
 * Validates 40-character hex-text frames from a DW105 board and extracts either a door-spring
 * status or a temperature reading. Both public parsers first call checkHexData, which rejects a
 * frame whose head, tail or CRC is wrong, and every rejection comes back as null. Field positions
 * are character offsets, two per byte, so offset 6 is byte 3.
 */
package com.syravio.temon_mainboard.boards.dw105.protocol;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_mainboard.codec.SerialDataUtils;
import com.syravio.temon_mainboard.model.ComDataBean.DataStatus;
import com.syravio.temon_mainboard.model.ComDataBean.Temp;

/**
 * DW105通信协议解析。
 */
public class Dw105Parser {

    /**
     * A frame is 20 bytes written as 40 hex characters, and any characters after them are dropped.
     */
    private static final int FRAME_HEX_LENGTH = 40;
    /**
     * The CRC covers the first 17 bytes; characters 34 to 37 hold the CRC and characters 38 to 39
     * hold the closing AA.
     */
    private static final int BODY_HEX_LENGTH = 34;

    /**
     * 校验DW105协议帧的包头、包尾和CRC。
     */
    private static String checkHexData(String data) {
        if (data == null || data.trim().isEmpty()) {
            return null;
        }
        // Whitespace is removed and letters uppercased so that the CRC text comparison does not
        // depend on how the caller formatted the hex.
        data  = data.replaceAll("\\s", "").toUpperCase();
        if (data.length() < FRAME_HEX_LENGTH) {
            return null;
        }
        String data40 = data.substring(0, FRAME_HEX_LENGTH);
        //40个的首尾被校验
        if (!data40.startsWith("AA4456") || !data40.endsWith("AA")) {
            return null;
        }
        String crc = data40.substring(BODY_HEX_LENGTH, BODY_HEX_LENGTH + 4);
        byte[] mBuffer = SerialDataUtils.HexToByteArr(data40.substring(0, BODY_HEX_LENGTH));
        String resultCRC = CRC16Util.getCrc(CRC16Util.calcCrc16(mBuffer)).toUpperCase();
        //    crc验证失败
        if (!resultCRC.equals(crc)) {
            return null;
        }
        return data40;
    }

    /**
     * 解析弹簧开门状态和开门失败原因。
     */
    public static DataStatus parseSpring(String data) {
        String data40 = checkHexData(data);
        if (data40 == null) {
            return null;
        }
        // Byte 3 selects the reply kind, and only kinds 2 and 5 are parsed.
        int protocolStateCode = Integer.parseInt(data40.substring(6, 8), 16);
        if (protocolStateCode != 2 && protocolStateCode != 5) {
            return null;
        }
        DataStatus info = new DataStatus();
        info.setProtocolStateCode(protocolStateCode);
        // For kind 5 the result carries only the state code, and it is returned only when byte 5
        // equals 3.
        if (protocolStateCode == 5) {
            int s = Integer.parseInt(data40.substring(10, 12), 16);
            if (s != 3) {
                return null;
            }else {
                return info;
            }
        }
        int last = Integer.parseInt(data40.substring(10, 12), 16);
        int protocoldata = 0;
        // For kind 2, a zero in byte 5 forces code 0 and byte 7 is not read; otherwise byte 7
        // becomes the code.
        if (last == 0) {
            protocoldata = 0;
        } else {
            String s = data40.substring(14, 16);
            protocoldata = Integer.parseInt(s, 16);
        }
        info.setProtocolCode(protocoldata);
        return info;
    }
    /**
     * 解析DW105温度数据。
     */
    public static Temp parseTemp(String data) {
        String data40 = checkHexData(data);
        if (data40 == null) {
            return null;
        }
        if (Integer.parseInt(data40.substring(6, 8), 16) != 0xC) {
            return null;
        }
        int address = Integer.parseInt(data40.substring(8, 10), 16);
        int tem = Integer.parseInt(data40.substring(12, 14), 16);
        Temp temp = new Temp();
        temp.setAddress(address);
        temp.setCabinetTemp(tem);
        // The unsigned byte 6 (0 to 255) always goes to cabinetTemp and also to one slot by
        // address: 2 to tmp2, 3 to tmp3, and any other address, including 0, to tmp1.
        if (address == 2) {
            temp.setTmp2(tem);
        } else if (address == 3) {
            temp.setTmp3(tem);
        } else {
            temp.setTmp1(tem);
        }
        return temp;
    }
}

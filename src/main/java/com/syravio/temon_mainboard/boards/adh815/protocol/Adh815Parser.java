/*
 * Parses ADH815 hex-string responses into ComDataBean objects. Each public parse method asks
 * findFrame for a byte-aligned slice whose second byte is the expected command code, whose length
 * is one of the allowed byte counts, and whose last two bytes match the CRC16 of the rest. It then
 * reads fields from fixed offsets of that slice. On failure the parse methods return null, except
 * parseOpenResult, which returns -1.
 */
package com.syravio.temon_mainboard.boards.adh815.protocol;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_mainboard.codec.SerialDataUtils;
import com.syravio.temon_mainboard.model.ComDataBean;

/**
 * ADH815 硬件协议响应解析。
 * <p>
 * 响应结构：首字节为硬件地址，第 2 字节为命令码，中间为业务数据，最后 2 字节为 CRC16。
 * 这里不只截取固定位置，而是在响应中查找“命令码 + 长度 + CRC”合法的帧。
 */
public class Adh815Parser {

    private static String byteHex(int value) {
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Tries every even hex offset, so a frame can follow leading noise. At each offset the lengths
     * are tried in the order given and the first one with a valid CRC wins. For example, with
     * lengths 7 and 13 at offset 0, characters 0 to 14 are checked before characters 0 to 26.
     */
    private static String findFrame(String hex, int command, int... lengths) {
        hex = normalizeHex(hex);
        if (hex == null) {
            return null;
        }
        for (int start = 0; start + 6 <= hex.length(); start += 2) {
            if (start + 4 > hex.length()) {
                break;
            }
            String commandHex = byteHex(command);
            if (!commandHex.equals(hex.substring(start + 2, start + 4))) {
                continue;
            }
            for (int length : lengths) {
                int end = start + length * 2;
                if (end > hex.length()) {
                    continue;
                }
                String candidate = hex.substring(start, end);
                if (hasValidCrc(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean hasValidCrc(String candidate) {
        // The CRC covers every byte except the last two. The hex string that getCrc produces,
        // upper-cased, must equal the final four characters.
        byte[] bytes = SerialDataUtils.HexToByteArr(candidate.substring(0, candidate.length() - 4));
        String crc = CRC16Util.getCrc(CRC16Util.calcCrc16(bytes)).toUpperCase();
        return crc.equals(candidate.substring(candidate.length() - 4));
    }

    private static String normalizeHex(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return null;
        }
        hex = hex.replaceAll("\\s", "").toUpperCase();
        // Rejects input shorter than three bytes, because no frame could hold an address, a
        // command and a CRC. Also rejects odd lengths, which cannot be split into whole bytes.
        if (hex.length() < 6 || hex.length() % 2 != 0) {
            return null;
        }
        // 以 5AA5 开头的数据不按本协议解析
        if (hex.startsWith("5AA5")) {
            return null;
        }
        return hex;
    }

    public static ComDataBean.Adh815Config parseConfig(String hex) {
        hex = findFrame(hex, 0xA0, 10);
        if (hex == null || hex.length() != 20 || !hex.substring(2, 4).equals("A0")) {
            return null;
        }
        // The third byte must repeat the 10-byte frame length. Byte 4 is never read.
        if (Integer.parseInt(hex.substring(4, 6), 16) != 10) {
            return null;
        }
        ComDataBean.Adh815Config config = new ComDataBean.Adh815Config();
        config.setAddress(Integer.parseInt(hex.substring(0, 2), 16));
        config.setRunMode(Integer.parseInt(hex.substring(6, 8), 16));
        config.setMotorThresholdScale(Integer.parseInt(hex.substring(10, 12), 16));
        config.setLineSequence(Integer.parseInt(hex.substring(12, 14), 16));
        config.setPositiveNegative(Integer.parseInt(hex.substring(14, 16), 16));
        return config;
    }

    public static int parseOpenResult(String hex) {
        hex = findFrame(hex, 0x05, 5);
        if (hex == null || hex.length() != 10 || !hex.substring(2, 4).equals("05")) {
            return -1;
        }
        // Returns the third byte as 0 to 255. Callers can tell a missing frame by -1.
        return Integer.parseInt(hex.substring(4, 6), 16);
    }

    public static ComDataBean.DataStatus parseSpring(String hex) {
        hex = findFrame(hex, 0x03, 7, 13, 14, 16);
        // All four accepted lengths are at least 14 hex characters. Only bytes 2 and 4 are read,
        // so trailing bytes in longer frames are ignored.
        if (hex == null || hex.length() < 14 || !hex.substring(2, 4).equals("03")) {
            return null;
        }
        int value = Integer.parseInt(hex.substring(4, 6), 16);
        int protocolCode = Integer.parseInt(hex.substring(8, 10), 16);
        ComDataBean.DataStatus dataStatus = new ComDataBean.DataStatus();
        dataStatus.setProtocolStateCode(value);
        dataStatus.setProtocolCode(protocolCode);
        return dataStatus;
    }

    public static ComDataBean.Temp parseTemp(String hex) {
        hex = findFrame(hex, 0x04, 7);
        if (hex == null || hex.length() != 14 || !hex.substring(2, 4).equals("04")) {
            return null;
        }
        int address = Integer.parseInt(hex.substring(0, 2), 16);
        int value = Integer.parseInt(hex.substring(4, 6), 16);
        ComDataBean.Temp temp = new ComDataBean.Temp();
        temp.setAddress(address);
        temp.setCabinetTemp(value);
        // The value always goes to cabinetTemp. Address 2 also fills tmp2 and address 3 fills
        // tmp3. Every other address, including 0 and 1, fills tmp1.
        if (address == 2) {
            temp.setTmp2(value);
        } else if (address == 3) {
            temp.setTmp3(value);
        } else {
            temp.setTmp1(value);
        }
        return temp;
    }

    public static ComDataBean.Version parseVersion(String hex) {
        hex = findFrame(hex, 0x01, 20);
        if (hex == null || hex.length() != 40 || !hex.substring(2, 4).equals("01")) {
            return null;
        }
        ComDataBean.Version version = new ComDataBean.Version();
        // Characters 4 to 36 are bytes 2 to 17, sixteen bytes decoded as text. Bytes 18 and 19 are
        // the CRC.
        version.setVersion(SerialDataUtils.hexStringToString(hex.substring(4, 36)));
        return version;
    }
}

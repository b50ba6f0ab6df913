/*
 * Decodes mainboard replies, given as hex text, into result codes, temperature, version and config
 * objects. Every public parser calls findFrame, which searches anywhere in the input for a
 * byte-aligned frame by its function byte and CRC. The parser then checks the frame's exact length
 * and function byte before reading fixed byte offsets. The three public parseSpring entry points
 * share one private implementation and differ only in two flags that choose how the status byte
 * maps to channel and light results. Failures return null, or -1 for int results.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.adh815;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_base.helper.serial.ComDataBean.Adh815Config;
import com.syravio.temon_base.helper.serial.ComDataBean.DataStatus;
import com.syravio.temon_base.helper.serial.ComDataBean.Temp;
import com.syravio.temon_base.helper.serial.ComDataBean.Version;
import com.syravio.temon_mainboard.codec.SerialDataUtils;

public class Adh815Parser {

    /**
     * Needs a 5-byte frame with function byte 05 and returns its third byte as 0 to 255, or -1
     * when no CRC-valid frame is found.
     */
    public static int parseOpenResult(String data) {
        String frame = findFrame(data, 0x05, 5);
        if (frame == null || frame.length() != 10 || !frame.substring(2, 4).equals("05")) {
            return -1;
        }
        return Integer.parseInt(frame.substring(4, 6), 16);
    }

    public static DataStatus parseSpring(String data) {
        return parseSpring(data, false);
    }

    public static DataStatus parseSpring(String data, boolean pushingDataWithCompletedEnding) {
        return parseSpring(data, pushingDataWithCompletedEnding, false);
    }

    public static DataStatus parseSpringWithCompletedLowCodesAsSuccess(String data) {
        return parseSpring(data, false, true);
    }

    private static DataStatus parseSpring(
            String data,
            boolean pushingDataWithCompletedEnding,
            boolean lowCodesAsSuccess
    ) {
        // Frame sizes of 7, 13, 14 and 16 bytes are tried in that order at each position, so the
        // shortest CRC-valid size wins; the cabinet number is byte 2 and the status is byte 4.
        String frame = findFrame(data, 0x03, 7, 13, 14, 16);
        if (frame == null || frame.length() < 14 || !frame.substring(2, 4).equals("03")) {
            return null;
        }
        int cabinetNo = Integer.parseInt(frame.substring(4, 6), 16);
        int status = Integer.parseInt(frame.substring(8, 10), 16);
        DataStatus dataStatus = new DataStatus();
        // Any cabinet other than 2 yields channel result 9, and lightResult is left unset.
        if (cabinetNo == 0 || cabinetNo == 1) {
            dataStatus.setChannelResult(9);
            return dataStatus;
        }
        if (cabinetNo != 2) {
            dataStatus.setChannelResult(9);
            return dataStatus;
        }
        dataStatus.setChannelResult(
                normalizeCompletedResult(status, pushingDataWithCompletedEnding, lowCodesAsSuccess)
        );
        // With lowCodesAsSuccess the light field carries the success detail 0 to 3 instead of a
        // light flag.
        int light = lowCodesAsSuccess
                ? completedSuccessDetail(status)
                : lightResult(status, pushingDataWithCompletedEnding);
        dataStatus.setLightResult(light);
        return dataStatus;
    }

    /**
     * Maps the status byte to a channel code: 0 for success, 11 for a light-only fault, 4, 5 or 6
     * for detail 1, 2 or 3, and 99 otherwise. For example, without lowCodesAsSuccess, status 0x06
     * has detail 2 with bit 2 set and gives 5, while 0x02 gives 5 unless
     * pushingDataWithCompletedEnding turns it into 0.
     */
    private static int normalizeCompletedResult(
            int status,
            boolean pushingDataWithCompletedEnding,
            boolean lowCodesAsSuccess
    ) {
        // Here the status is a plain number: 5 to 7 become 4 to 6 after subtracting 4, and
        // anything above 7 gives 99.
        if (lowCodesAsSuccess) {
            if (status >= 0 && status <= 3) return 0;
            if (status == 4) return 11;
            if (status >= 5 && status <= 7) return normalizeMotorFailure(status - 4);
            return 99;
        }
        // Only the low three bits count in this branch, so 0x0C is read like 0x04 and gives 11.
        int detail = status & 0x03;
        boolean lightFault = (status & 0x04) != 0;
        if (lightFault) return detail == 0 ? 11 : normalizeMotorFailure(detail);
        return pushingDataWithCompletedEnding || detail == 0 ? 0 : normalizeMotorFailure(detail);
    }

    /**
     * Under the pushing flag this is 1 exactly when bit 2 is clear, which is also exactly when
     * normalizeCompletedResult returned 0.
     */
    private static int lightResult(int status, boolean pushingDataWithCompletedEnding) {
        if (!pushingDataWithCompletedEnding) return 0;
        return (status & 0x04) == 0 ? 1 : 0;
    }

    /**
     * Codes above 3, which normalizeCompletedResult treats as failures, report detail 0.
     */
    private static int completedSuccessDetail(int status) {
        return status < 0 || status > 3 ? 0 : status;
    }

    private static int normalizeMotorFailure(int detail) {
        if (detail == 1) return 4;
        if (detail == 2) return 5;
        if (detail == 3) return 6;
        return 99;
    }

    /**
     * Reads a 7-byte frame with function byte 04. Here the cabinet is the first, address byte
     * rather than byte 2 as in parseSpring, and the temperature is byte 2 as an unsigned 0 to 255
     * value. Cabinets 2 and 3 fill tmp2 and tmp3, any other address fills tmp1, and cabinetTemp is
     * always set.
     */
    public static Temp parseTemp(String data) {
        String frame = findFrame(data, 0x04, 7);
        if (frame == null || frame.length() != 14 || !frame.substring(2, 4).equals("04")) {
            return null;
        }
        int cabinetNo = Integer.parseInt(frame.substring(0, 2), 16);
        int temp = Integer.parseInt(frame.substring(4, 6), 16);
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

    /**
     * A 20-byte frame holds 16 text bytes at offsets 2 to 17, which SerialDataUtils turns into a
     * string; bytes 18 and 19 are the CRC.
     */
    public static Version parseVersion(String data) {
        String frame = findFrame(data, 0x01, 20);
        if (frame == null || frame.length() != 40 || !frame.substring(2, 4).equals("01")) {
            return null;
        }
        Version result = new Version();
        result.setVersion(SerialDataUtils.hexStringToString(frame.substring(4, 36)));
        return result;
    }

    public static Adh815Config parseConfig(String data) {
        // Needs a 10-byte frame whose byte 2 equals 10. Bytes 0, 3, 5, 6 and 7 become the config
        // fields, byte 4 is not read, and bytes 8 and 9 are the CRC.
        String frame = findFrame(data, 0xA0, 10);
        if (frame == null || frame.length() != 20 || !frame.substring(2, 4).equals("A0")) {
            return null;
        }
        int length = Integer.parseInt(frame.substring(4, 6), 16);
        if (length != 10) return null;
        Adh815Config config = new Adh815Config();
        config.setAddress(Integer.parseInt(frame.substring(0, 2), 16));
        config.setRunMode(Integer.parseInt(frame.substring(6, 8), 16));
        config.setMotorThresholdScale(Integer.parseInt(frame.substring(10, 12), 16));
        config.setLineSequence(Integer.parseInt(frame.substring(12, 14), 16));
        config.setPositiveNegative(Integer.parseInt(frame.substring(14, 16), 16));
        return config;
    }

    /**
     * dataLengths are frame sizes in bytes including the 2-byte CRC. Candidates that run past the
     * input end are skipped, and the first CRC-valid one in scan order is returned, so leading
     * noise or several frames in one string do not prevent a match.
     */
    private static String findFrame(String data, int functionCode, int... dataLengths) {
        String hex = normalizeHex(data);
        if (hex == null) return null;
        String code = byteHex(functionCode);
        // Scan byte-aligned positions for a frame whose second byte is the function code
        // and whose CRC matches for one of the allowed frame lengths.
        for (int start = 0; start <= hex.length() - 6; start += 2) {
            if (start + 4 <= hex.length() && code.equals(hex.substring(start + 2, start + 4))) {
                for (int dataLength : dataLengths) {
                    int end = start + dataLength * 2;
                    if (end > hex.length()) continue;
                    String candidate = hex.substring(start, end);
                    if (hasValidCrc(candidate)) return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Whitespace is removed and letters are uppercased so that the byteHex and CRC text
     * comparisons match. Input that is odd-length, shorter than 3 bytes or starts with 5AA5 is
     * rejected whole.
     */
    private static String normalizeHex(String data) {
        if (data == null || data.trim().isEmpty()) return null;
        String hex = data.replaceAll("\\s", "").toUpperCase();
        if (hex.length() < 6 || hex.length() % 2 != 0) return null;
        if (hex.startsWith("5AA5")) return null;
        return hex;
    }

    /**
     * The last two bytes must equal, as uppercase hex text, the CRC16Util checksum of all
     * preceding bytes.
     */
    private static boolean hasValidCrc(String frameHex) {
        String dataHex = frameHex.substring(0, frameHex.length() - 4);
        String expected = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(dataHex))).toUpperCase();
        return expected.equals(frameHex.substring(frameHex.length() - 4));
    }

    /**
     * Masks to the low byte and prints two uppercase digits, so 0xA0 gives A0 and 0x05 gives 05,
     * matching normalizeHex output.
     */
    private static String byteHex(int value) {
        return String.format("%02X", value & 0xFF);
    }
}

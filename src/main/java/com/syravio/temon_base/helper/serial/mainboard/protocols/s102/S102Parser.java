/*
 * Validates and decodes fixed-layout hex frames from the 102 board. Each public parser first
 * passes the string through checkHexData, which checks its length and CRC and uppercases it. The
 * parser then requires a four-character command prefix and reads fields at fixed character offsets
 * as hexadecimal. A failed check yields null, or -1 for the int parsers.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.s102;

import android.text.TextUtils;
import android.util.Log;

import com.syravio.temon_mainboard.codec.CRC16Util;
import com.syravio.temon_base.helper.serial.ComDataBean;
import com.syravio.temon_mainboard.codec.SerialDataUtils;
import com.syravio.temon_base.helper.util.ParseUtil;

public class S102Parser {

    /**
     * A frame needs at least 40 hex chars: 36 chars (18 bytes) of payload, then a 4-char CRC16;
     * characters beyond 40 are not checked but stay in the returned string.
     */
    private static String checkHexData(String hexData) {
        if (TextUtils.isEmpty(hexData) || hexData.length() < 6 * 6 + 4) {
            Log.e("Vii", "102板数据缺失");
            return null;
        }
        // 这里做个校验
        String subCmdData = hexData.substring(0, 6 * 6);
        String crc16 = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(subCmdData)));
        String upperCase = crc16.toUpperCase();
        // 这里做crc校验
        if (upperCase.equalsIgnoreCase(hexData.substring(6 * 6, 6 * 6 + 4))) {
            return hexData.toUpperCase();
        }
        Log.e("Vii", "102板数据解析异常");
        return null;
    }

    public static ComDataBean.Version parseVersion(String hexData) {
        hexData = checkHexData(hexData);

        if (null == hexData || TextUtils.isEmpty(hexData)) return null;

        if (!hexData.startsWith("0001")) return null;
        hexData = hexData.trim();

        ComDataBean.Version result = new ComDataBean.Version();
        // The version is kept as the raw 24 hex chars (12 bytes) after the command code.
        result.setVersion(hexData.substring(4, 28));

        return result;
    }

    public static ComDataBean.DataStatus parseSpring(String hexData) {
        hexData = checkHexData(hexData);

        if (null == hexData || TextUtils.isEmpty(hexData)) return null;

        if (!hexData.startsWith("0003")) return null;
        hexData = hexData.trim();

        // The channel result is the byte at chars 8–10, and the light result is the byte at chars
        // 22–24.
        String distributionHex = hexData.substring(0 + 8, 2 + 8);
        String lightHex = hexData.substring(22, 24);

        ComDataBean.DataStatus result = new ComDataBean.DataStatus();
        result.setChannelResult(Integer.parseInt(distributionHex, 16));
        result.setLightResult(Integer.parseInt(lightHex, 16));

        return result;
    }

    public static int parseOpenResult(String hexData) {
        hexData = checkHexData(hexData);

        if (null == hexData || TextUtils.isEmpty(hexData)) return -1;

        if (!hexData.startsWith("0005")) return -1;
        hexData = hexData.trim();

        // A single byte after the command code gives 0–255, so -1 cannot collide with it; "0005"
        // followed by "FF" returns 255.
        String openResultHex = hexData.substring(4, 6);
        return Integer.parseInt(openResultHex, 16);
    }

    public static int parseLight(String hexData) {
        hexData = checkHexData(hexData);

        if (null == hexData || TextUtils.isEmpty(hexData)) return -1;

        if (!hexData.startsWith("001B")) return -1;
        hexData = hexData.trim();

        String openResultHex = hexData.substring(4, 6);
        return Integer.parseInt(openResultHex, 16);
    }

    public static ComDataBean.Temp parseTemp(String hexData) {
        hexData = checkHexData(hexData);

        if (null == hexData || TextUtils.isEmpty(hexData)) return null;

        if (!hexData.startsWith("0007")) return null;
        hexData = hexData.trim();

        // Chars 4–8 (two bytes) go to hexToTemperature for conversion.
        String distributionHex = hexData.substring(0 + 4, 4 + 4);

        ComDataBean.Temp result = new ComDataBean.Temp();
        result.setTmp1(ParseUtil.INSTANCE.hexToTemperature(distributionHex));
        return result;
    }
}

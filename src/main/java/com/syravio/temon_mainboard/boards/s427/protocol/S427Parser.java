/*
 * Parses comma-separated text replies from an S427 board that arrive as hex-encoded characters.
 * Each public method first runs parseHexData, which converts only input containing 232A or 0D0A
 * and returns null otherwise, and then requires a keyword in the decoded text. The text is split
 * on commas and each trimmed segment is searched for the keyword. The value is taken either after
 * an equals sign or by collecting the segment's digits, and when several segments match, the last
 * one wins.
 */
package com.syravio.temon_mainboard.boards.s427.protocol;

import com.syravio.temon_mainboard.codec.SerialDataUtils;
import com.syravio.temon_mainboard.model.ComDataBean.DataStatus;
import com.syravio.temon_mainboard.model.ComDataBean.Version;

/**
 * S427--ASCII协议解析。
 */
public class S427Parser {

    /**
     * 空字符串兼容方法
     */
    private static boolean isEmpty(String data) {
        return data == null || data.length() == 0;
    }

    /**
     * S427--ASCII  协议16进制头部检测
     */
    private static String parseHexData(String data) {
        // The markers may appear anywhere in the input, not only at its start.
        if (data != null && (data.contains("232A") || data.contains("0D0A"))) {
            return SerialDataUtils.hexStringToString(data);
        }
        return null;
    }

    /**
     * 解析底板版本和模式。
     */
    public static Version parseVersion(String originalData) {
        String data = parseHexData(originalData);
        if (isEmpty(data)) {
            return null;
        }
        if(!data.contains("Version")){
            return null;
        }
        data=data.trim();
        Version version = new Version();
        String format="";//底板格式
        String[] split = data.split(",");
        for (String s : split) {
            s = s.trim();
            if(s.contains("Version")){
                // Text after the first equals sign is kept verbatim, so "Version=V1.2" yields
                // "V1.2"; a segment without "=" yields "0".
                format=s.contains("=") ? s.substring(s.indexOf("=") + 1) : "0";
                //底板格式
                version.setVersion(format);
            }
            if(s.contains("Testmode")){
                // All non-digit characters are removed before parsing, so "Testmode:12" gives 12,
                // and digits elsewhere in the segment are joined into the number.
                int s1 = Integer.parseInt(s.replaceAll("[^0-9]",""));
                //底板状态
                version.setTestmode(s1);
            }
        }
        return version;
    }

    /**
     * 解析弹簧开门状态。
     */
    public static DataStatus parseSpring(String originalData) {
        String data = parseHexData(originalData);
        if (isEmpty(data)) {
            return null;
        }
        if(!data.contains("ChannelopenStatus")){
            return null;
        }
        data=data.trim();
        // This starts as null, but the keyword check above guarantees that some comma-free segment
        // contains the keyword, so the loop always assigns it.
        Integer protocolCode=null;
        String[] split = data.split(",");
        for (String s : split) {
            s = s.trim();
            if(s.contains("ChannelopenStatus")){
                int s2 = Integer.parseInt(s.replaceAll("[^0-9]", ""));
                 protocolCode=s2;
            }
        }
        DataStatus info = new DataStatus();
        info.setProtocolCode(protocolCode);
        return info;
    }

    /**
     * 解析光电状态。
     */
    public static DataStatus parseLight(String originalData) {
        String data = parseHexData(originalData);
        if (isEmpty(data)) {
            return null;
        }
        if(!data.contains("sensor")){
            return null;
        }
        data=data.trim();
        String[] split = data.split(",");
        // As with the spring status, a segment holding "sensor" always exists once the check
        // passes, so the parsed digits replace this initial 0.
        int protocolDetectionCode=0;
        for (String s : split) {
            s = s.trim();
            if(s.contains("sensor")){
                int s2 = Integer.parseInt(s.replaceAll("[^0-9]", ""));
                protocolDetectionCode=s2;
            }
        }
        DataStatus info = new DataStatus();
        info.setProtocolDetectionCode(protocolDetectionCode);
        return info;
    }
}

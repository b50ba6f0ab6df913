/*
 * Turns a reading of exactly four hex digits into a temperature, returning -99 for null, blank or
 * other input.
 */
package com.syravio.temon_base.helper.util

object ParseUtil {

    /**
     * 体温数据转换
     * <p>体温值16进制用4个字符<br/>
     * 体温值为16位的有符号整型 有负数，且经过10倍放大<br/>
     * 无效输入返回 -99
     */
    fun hexToTemperature(temperatureStr: String?): Int {
        var tp = -99
        if (temperatureStr == null || temperatureStr.isNullOrBlank()) return tp
        if (!Regex("[0-9a-fA-F]{4}").matches(temperatureStr)) return tp
        if (temperatureStr.length != 4) return tp
        // toShort keeps the low 16 bits as a signed value, so FF9C gives -100, then -10 after
        // dividing by ten.
        try {
            // 转成16位的有符号整型(tp可为负数),再除以10取整
            tp = Integer.parseInt(temperatureStr, 16).toShort().div(10)
        } catch (e: Exception) {
            // 解析失败时保持 -99
        }
        return tp
    }
}

package com.syravio.temon_mainboard.codec

/**
 * 响应帧解析工具类。
 */
object ParseUtil {

    /**
     * 将 4 字符 hex 字符串解析为带符号值并除以 10 得到温度，输入非法时返回 -99。
     *
     * 示例："014C" → 0x014C → 0x014C.toShort() → 332 → 33
     */
    fun hexToTemperature(hexStr: String?): Int {
        // Returns -99 for bad input, so a genuine reading of -99 cannot be told apart from an
        // error.
        if (hexStr.isNullOrBlank() || hexStr.length != 4) return -99
        // Rejects the sign prefixes that toInt(16) would otherwise accept, such as "-14C".
        if (!hexStr.matches(Regex("[0-9a-fA-F]{4}"))) return -99
        // Division truncates toward zero: "FFF1" gives -15, then -1.
        return try {
            // 转 int，转 Short 处理负数，再除以 10
            hexStr.toInt(16).toShort() / 10
        } catch (e: Exception) {
            -99
        }
    }
}

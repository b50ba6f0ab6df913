package unnamed

object TemperatureParser {
    /**
     * 将 4 位 Hex 字符串按有符号 16 位解析，再除以 10 取整；无效输入返回 -99
     */
    fun parseTemperature(hexStr: String?): Int {
        if (hexStr.isNullOrBlank() || hexStr.length != 4 || !hexStr.matches(Regex("[0-9a-fA-F]{4}"))) {
            return -99 // Error value
        }
        return try {
            // Read 16-bit unsigned integer, cast to signed 16-bit (short)
            val value = hexStr.toInt(16).toShort().toInt()
            // Integer division truncates toward zero: -15 gives -1, and 00FB (251) gives 25.
            value / 10 // 自动去小数
        } catch (e: Exception) {
            -99
        }
    }
}

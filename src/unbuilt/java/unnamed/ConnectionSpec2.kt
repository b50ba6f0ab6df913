package unnamed

/**
 * 串口连接参数规范
 *
 * @param defaultBaudRate 默认波特率
 * @param allowedBaudRates 允许的波特率集合
 * @param passiveDetectionMs 被动检测时长（毫秒）
 * @param sendIntervalMs 主动发送间隔（毫秒）
 */
data class ConnectionSpec(
    val defaultBaudRate: Int,
    val allowedBaudRates: Set<Int>,
    val passiveDetectionMs: Long,
    val sendIntervalMs: Long
) {
    /**
     * 验证并返回有效的波特率
     *
     * 未指定时使用默认波特率；允许集合为空时只接受默认波特率。
     *
     * @param requested 调用方请求的波特率，可为 null
     * @return 验证后的波特率，不合法时返回 null
     */
    fun resolveBaudRate(requested: Int?): Int? {
    // Null falls back to the default, and zero or negative rates fail even if listed. With an
    // empty set, only the default passes.
    return (requested ?: defaultBaudRate)
            .takeIf { it > 0 }
            ?.takeIf { if (allowedBaudRates.isEmpty()) it == defaultBaudRate else it in allowedBaudRates }
    }
}

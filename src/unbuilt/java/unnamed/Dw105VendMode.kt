package unnamed

/**
 * 出货运行模式。
 *
 * @property timeoutMs 出货超时时间（毫秒）。
 */
data class Dw105VendMode(
    val runModeByte: Int,
    val eyeByte: Int,
    val timeoutMs: Int
)

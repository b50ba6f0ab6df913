package vi.com.temon.model.bean

/**
 * Applied is true only when the store call returned without throwing.
 */
data class AecApplySummary(

    /**
     * 是否已应用到仓库：
     *
     * - 当 [AecProductUpdate.Remove]/[AecProductUpdate.Replace] 被写入仓库时为 true
     * - 当 [AecProductUpdate.Invalid]（包括解析时无有效 ch）时为 false
     */
    val applied: Boolean,

    /**
     * 应用过程的人类可读摘要。
     */
    val summary: String
)

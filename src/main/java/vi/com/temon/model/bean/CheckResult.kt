/*
 * Immutable check record: nullable text for ids, tag, code, times, audit users and message, plus
 * an integer status.
 */
package vi.com.temon.model.bean

data class CheckResult(
    val id: String?,
    val tenantId: String?,
    val tag: String?,
    val code: String?,
    val startTime: String?,
    val endTime: String?,
    val status: Int,
    val creator: String?,
    val createTime: String?,
    val editor: String?,
    val editTime: String?,
    val message: String?
)

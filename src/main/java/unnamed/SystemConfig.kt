/*
 * Holds fixed settings and chooses an API base URL. Both base URLs are read once from NativeGuard
 * when the object is initialized. isKnownBaseUrl compares a URL with the current testBaseUrl and
 * with three more forms that are fetched from NativeGuard on every call. resolveBaseUrl uses that
 * check to choose between the release and test URLs.
 */
package unnamed

import com.syravio.temon_base.helper.security.NativeGuard

/**
 * 对外封装配置入口，内部委托 Native 构建防护。
 */
object SystemConfig {
    private fun fetchReleaseBaseUrl(): String = NativeGuard.releaseApiBaseUrl()

    private fun fetchTestBaseUrl(): String = NativeGuard.testApiBaseUrl()

    fun isDebugAllowed(): Boolean = true

    val primaryPort = "/dev/ttyS4"
    val secondaryPort = "/dev/ttyS0"
    val baudRateIndex = 4
    /**
     * 日志存放的根目录
     */
    val logDirectory = "logs"
    /**
     * 正式接口地址
     */
    var releaseBaseUrl: String = fetchReleaseBaseUrl()

    /**
     * 测试接口地址
     */
    var testBaseUrl: String = fetchTestBaseUrl()

    val ossEndpoint = "https://oss-cn-shanghai.aliyuncs.com"

    private fun getTestBaseUrlForScheme(scheme: String): String =
        NativeGuard.deprecatedTestApiBaseUrl(scheme)

    //兼容旧地址
    fun getLegacyTestBaseUrl(): String = NativeGuard.legacyTestApiBaseUrl("http")

    /**
     * 判定是否为已知的合法接口根地址
     */
    fun isKnownBaseUrl(apiUrl: String): Boolean {
        // Because testBaseUrl is a var, reassigning it changes which URL this check accepts.
        return apiUrl == testBaseUrl ||
                apiUrl == getLegacyTestBaseUrl() ||
                apiUrl == getTestBaseUrlForScheme("http") ||
                apiUrl == getTestBaseUrlForScheme("https")
    }

    val itCenterTypeKey = "it_center_type"
    val itCenterCodeKey = "it_center_code"
    val itCenterIntroKey = "it_center_intro"
    val itCenterMessageKey = "it_center_message"
    val itProductKey = "it_product"
    val itOrderNumberKey = "it_order_number"
    val itOrderDataKey = "it_order_data"
    val itPayMoneyKey = "it_pay_money"
    val showBigPicKey = "show_big_pic"
    val showBigPicListKey = "show_big_pic_list"
    val showBigPicIndexKey = "show_big_pic_index"
    val itDataKey = "it_data"

    /**
     * 裁决提供的 API 基地址是否有效
     */
    fun resolveBaseUrl(apiUrl: String?): String {
        // Null input and whitespace-only input both end up as the empty string here.
        val trimmed = apiUrl?.trim().orEmpty()
        // The release check comes first, so a URL equal to releaseBaseUrl always resolves to
        // release, even if it also matches a test form.
        return if (trimmed.isEmpty() || trimmed == releaseBaseUrl || !isKnownBaseUrl(trimmed)) {
            releaseBaseUrl
        } else {
            // Any accepted test form, including a legacy or scheme-specific one, returns
            // testBaseUrl itself and not the caller's string; for example, a legacy URL with
            // spaces around it still yields testBaseUrl.
            testBaseUrl
        }
    }

}

/*
 * Signs each request whose path contains the coupon marker and sends it. On a 401 it drops that
 * response, gets a request signed with a refreshed token from the auth manager, and sends it once.
 * Other requests pass through unchanged. IOExceptions from signing or sending are logged and
 * rethrown.
 */
package vi.com.temon.model.http.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import unnamed.InsightLogger
import vi.com.temon.security.DeviceHttpAuthManager

/**
 * 团购设备 HTTP 认证拦截器。
 *
 * 仅在 URL 路径包含 [BUSINESS_PATH_MARKER] 时介入：先签名并执行请求；
 * 若收到 HTTP 401，则刷新 Token 后重签并重放同一请求一次。
 *
 * @property authManager 设备 Token 与签名逻辑提供者。
 */
class DeviceHttpAuthInterceptor(
    private val authManager: DeviceHttpAuthManager
) : Interceptor {

    companion object {
        private const val TAG_LOG = "[NORMAL][DeviceHttpAuth]"
        private const val HTTP_UNAUTHORIZED = 401
        private const val BUSINESS_PATH_MARKER = "/douyinCoupon/"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val urlPath = originalRequest.url().encodedPath()
        // Matching is a substring test on the encoded path, so /dmsapi/douyinCoupon/redeem
        // matches.
        if (!urlPath.contains(BUSINESS_PATH_MARKER)) {
            return chain.proceed(originalRequest)
        }

        System.currentTimeMillis()

        val firstResponse = try {
            chain.proceed(authManager.sign(originalRequest))
        } catch (exception: IOException) {
            InsightLogger.error(TAG_LOG, "团购业务请求签名/执行失败: ${exception.message ?: ""}")
            throw exception
        }

        if (firstResponse.code() != HTTP_UNAUTHORIZED) {
            return firstResponse
        }

        // Closes the rejected body so its connection is released before the chain proceeds a
        // second time.
        firstResponse.body()?.close()
        InsightLogger.debug(TAG_LOG, "业务请求 401，刷新 Token 后重试")

        // The retry's response is returned as is, even if it is another 401, so there is no retry
        // loop.
        return try {
            chain.proceed(authManager.signWithRefreshedToken(originalRequest))
        } catch (exception: IOException) {
            InsightLogger.error(TAG_LOG, "401 后重签失败: ${exception.message ?: ""}")
            throw exception
        }
    }
}

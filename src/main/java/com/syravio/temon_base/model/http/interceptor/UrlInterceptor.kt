/*
 * Redirects requests at call time by swapping a known base URL for one resolved from the apiIp
 * stored in preferences. The preferences helper is taken from Koin's global context on each
 * request, so Koin must be started before the first call. Requests matching neither base URL, or
 * whose rewritten URL fails to parse, go out unchanged.
 */
package com.syravio.temon_base.model.http.interceptor

import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.koin.core.context.GlobalContext
import unnamed.InsightLogger
import unnamed.SystemConfig

class UrlInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val preferencesHelper: BasePreferencesHelper = GlobalContext.get().get()
        val netConfigBean: ConfigNetBean? = preferencesHelper.netConfigBean
        val newBaseUrl = SystemConfig.resolveBaseUrl(netConfigBean?.apiIp)
        InsightLogger.debug("[NETWORK][HTTP]", "test API selected=${newBaseUrl == SystemConfig.testBaseUrl}")
        //get老的url
        val oldUrl = originalRequest.url().toString()
        val newUrl = when {
            // The release prefix is checked first, so it wins if both prefixes match. The test
            // prefix is only rewritten when isDebugAllowed() is true.
            oldUrl.startsWith(SystemConfig.releaseBaseUrl) -> oldUrl.replace(SystemConfig.releaseBaseUrl, newBaseUrl)
            SystemConfig.isDebugAllowed() && oldUrl.startsWith(SystemConfig.testBaseUrl) -> oldUrl.replace(SystemConfig.testBaseUrl, newBaseUrl)
            else -> oldUrl
        }
        // Nothing was rewritten, so the original request is sent without rebuilding it.
        if (newUrl == oldUrl) {
            return chain.proceed(originalRequest)
        }
        // HttpUrl.parse returns null for a malformed URL, and in that case the original request is
        // sent.
        val newHttpUrl = HttpUrl.parse(newUrl) ?: return chain.proceed(originalRequest)
        val newRequest = originalRequest.newBuilder()
            .url(newHttpUrl)
            .build()
        return chain.proceed(newRequest)
    }
}

/*
 * Rewrites each outgoing request so its API host becomes the address stored in the network config
 * preferences, and passes the request through unchanged when no address is set.
 */
package vi.com.temon.model.http.interceptor

import android.text.TextUtils
import com.syravio.temon_base.helper.util.Logger
import config.ApiHosts
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.context.GlobalContext
import vi.com.temon.model.prefs.PreferencesHelperImpl
import java.io.IOException

/**
 * 拦截器（主要针对动态URL替换）
 */
class UrlInterceptor : Interceptor {
    @Throws(RuntimeException::class, IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // Preferences are resolved from Koin on every call, so a changed address applies from the
        // next request.
        val preferencesHelper by GlobalContext.get().inject<PreferencesHelperImpl>()
        val ip = preferencesHelper.netConfigBean?.apiIp
        Logger.e("Vii", "--->>>test URL = ${ip}")
        return if (!TextUtils.isEmpty(ip)) {
            val oldUrl = request.url().toString()
            // A URL starting with the secondary host has that host replaced; any other URL, even
            // one on neither host, targets the primary host.
            val start = if (oldUrl.startsWith(ApiHosts.primaryHost()) ||
                !oldUrl.startsWith(ApiHosts.secondaryHost())
            ) {
                ApiHosts.primaryHost()
            } else {
                ApiHosts.secondaryHost()
            }
            // replace substitutes every occurrence, case-sensitively.
            val newUrl = HttpUrl.parse(oldUrl.replace(start, ip!!, false))
            request = request.newBuilder().url(newUrl).build()
            chain.proceed(request)
        } else {
            chain.proceed(chain.request())
        }
    }
}

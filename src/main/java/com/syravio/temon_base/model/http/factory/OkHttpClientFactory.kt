/*
 * Builds a preconfigured OkHttp builder with a 50 MiB disk cache, fixed timeouts and retry on
 * connection failure. It can also add a body-level logging interceptor whose lines are masked
 * before they reach the caller's sink. The loggingEnabled flag decides at build time whether that
 * interceptor exists at all, while loggingEnabledProvider is read again on every request.
 */
package com.syravio.temon_base.model.http.factory

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File
import java.util.concurrent.TimeUnit
import unnamed.HttpClientFactory

object OkHttpClientFactory {
    /**
     * Only values quoted as JSON strings are matched, so numeric or null values of these keys stay
     * visible.
     */
    private val SENSITIVE_JSON_FIELD_PATTERN = Regex(
        "\"(password|pwd|token|accessToken|refreshToken|authorization|sign|noncestr|nonce|appSecret|secret|accessKeyId|accessKeySecret|securityToken)\"\\s*:\\s*\"[^\"]*\"",
        RegexOption.IGNORE_CASE
    )
    private val SENSITIVE_HEADER_PATTERN = Regex(
        "^(authorization|token|cookie|set-cookie):\\s*.*$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Group 1 keeps the ? or & separator in place, and the value runs up to the next & or
     * whitespace.
     */
    private val SENSITIVE_QUERY_PATTERN = Regex(
        "([?&])(token|accessToken|refreshToken|authorization|sign|nonce|secret)=([^&\\s]*)",
        RegexOption.IGNORE_CASE
    )

    fun createBaseBuilder(
        cacheDir: File,
        loggingEnabled: Boolean = false,
        loggingEnabledProvider: () -> Boolean = { true },
        logSink: ((String) -> Unit)? = null
    ): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        HttpClientFactory.applyCertificatePinner(builder)
        HttpClientFactory.enableTls12(builder)
        if (loggingEnabled) {
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                logSink?.invoke(maskSensitiveHttpLog(message))
            }.apply {
                level = HttpLoggingInterceptor.Level.BODY
            }
            // Wrapping the logger lets logging be switched off at runtime without rebuilding the
            // client. When the provider returns false, the request passes straight through.
            builder.addInterceptor { chain ->
                if (loggingEnabledProvider()) loggingInterceptor.intercept(chain) else chain.proceed(chain.request())
            }
        }
        builder
            //设置缓存路径
            .cache(Cache(cacheDir, 50 * 1024 * 1024L))//缓存路径、缓存大小
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        return builder
    }

    internal fun maskSensitiveHttpLog(message: String): String {
        // Example: "Authorization: Bearer abc" becomes "Authorization: ***". This returns early,
        // so a matching header line is never passed through the JSON or query masks.
        if (SENSITIVE_HEADER_PATTERN.containsMatchIn(message)) {
            return message.substringBefore(':') + ": ***"
        }
        // Example: {"token":"abc"} becomes {"token":"***"}, and "?sign=xy&page=1" becomes
        // "?sign=***&page=1".
        return message
            .replace(SENSITIVE_JSON_FIELD_PATTERN) { match ->
                "\"${match.groupValues[1]}\":\"***\""
            }
            .replace(SENSITIVE_QUERY_PATTERN) { match ->
                "${match.groupValues[1]}${match.groupValues[2]}=***"
            }
    }
}

package com.syravio.temon_base.model.bean

import java.io.File
import okhttp3.Interceptor

/**
 * HTTP 模块配置
 *
 * @param cacheDir 缓存目录
 * @param enableLogging 是否启用 HTTP 请求日志总开关；默认关闭
 * @param loggingEnabledProvider 运行期日志开关提供者，决定是否输出详细 HTTP 日志
 * @param loggingCallback 可选的日志回调
 * @param interceptors 应用拦截器，无法观察到底层网络重定向请求
 * @param networkInterceptors 网络拦截器，可观察重定向与真实网络请求
 * @param cacheConfig 缓存配置
 * @param headerConfig 头部配置
 */
data class HttpModuleConfig(
    val cacheDir: File? = null,
    val enableLogging: Boolean = false,
    val loggingEnabledProvider: () -> Boolean = { true },
    val loggingCallback: ((String) -> Unit)? = null,
    val interceptors: List<Interceptor> = emptyList(),
    val networkInterceptors: List<Interceptor> = emptyList(),
    val cacheConfig: CacheConfig? = CacheConfig(),
    val headerConfig: HeaderConfig? = HeaderConfig()
) {

    /**
     * 头部配置
     */
    class HeaderConfig

    /**
     * 缓存配置
     */
    data class CacheConfig(
        /** 最大缓存大小（字节），默认 50MB */
        val cacheSize: Long = 50L * 1024 * 1024,
        /** 缓存最大年龄（秒），默认 0 */
        val maxAge: Int = 0,
        /** 缓存最大陈旧时间（秒），默认 28 天 */
        val maxStale: Int = 60 * 60 * 24 * 28
    )
}

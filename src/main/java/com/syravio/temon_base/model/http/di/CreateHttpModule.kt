/*
 * Builds a Koin module that registers one OkHttpClient singleton and one Retrofit singleton per
 * ApiConfig. The client is unqualified when clientName is null and registered under
 * named(clientName) otherwise. Both branches assemble it the same way: a base builder from
 * OkHttpClientFactory, then an optional header interceptor, an optional cache interceptor, and the
 * caller's own interceptors. Each Retrofit is created lazily and fetches the client registered by
 * this same module, and androidContext() requires the module to be loaded with an Android context.
 */
package com.syravio.temon_base.model.http.di

import com.syravio.temon_base.helper.util.NetworkUtils
import com.syravio.temon_base.model.bean.ApiConfig
import com.syravio.temon_base.model.bean.HttpModuleConfig
import com.syravio.temon_base.model.http.factory.OkHttpClientFactory
import com.syravio.temon_base.model.http.factory.RetrofitFactory
import com.syravio.temon_base.model.http.interceptor.HeaderInterceptor
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import java.io.File

/**
 * 创建网络模块的扩展函数
 *
 * @param config HTTP模块配置
 * @param clientName 自定义OKHttpClient的名字，如果为null则注册默认的OkHttpClient，否则以该名字注册OkHttpClient
 * @param apiConfigs API配置列表（可变参数）
 * @return [org.koin.core.module.Module] Koin模块
 */
fun createHttpModule(
    config: HttpModuleConfig,
    clientName: String? = null,
    vararg apiConfigs: ApiConfig<*>
) = module {
    // A non-null clientName becomes the qualifier used both to register the client and, further
    // down, to look it up for every Retrofit.
    val qualifier = clientName?.let { named(name = it) }
    if (qualifier == null) {
        // 提供OkHttpClient单例
        single<OkHttpClient> {
            val context = androidContext()
            // Without a configured directory the cache lives in a "NetCache" folder inside the
            // app's cache dir.
            val cacheDir = config.cacheDir ?: File(context.cacheDir, "NetCache")
            
            // 使用 OkHttpClientFactory 创建基础 builder
            val builder = OkHttpClientFactory.createBaseBuilder(
                cacheDir = cacheDir,
                loggingEnabled = config.enableLogging,
                loggingEnabledProvider = config.loggingEnabledProvider,
                logSink = config.loggingCallback
            )
            
            // 添加 Header 拦截器（如果启用）
            config.headerConfig?.let {
                // Only the presence of headerConfig is checked; its contents are not passed on,
                // and HeaderInterceptor receives just the context.
                builder.addInterceptor(HeaderInterceptor(context))
            }
            
            // 添加缓存拦截器（如果配置了缓存策略）
            config.cacheConfig?.let { cacheConfig ->
                val cacheInterceptor = Interceptor { chain ->
                    var request: Request = chain.request()
                    // Offline requests are rewritten to FORCE_CACHE so OkHttp answers from the
                    // disk cache instead of the network.
                    if (!NetworkUtils.isNetworkConnected(context)) {
                        request = request.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    }
                    val response = chain.proceed(request)
                    // Connectivity is checked again here rather than reusing the earlier result.
                    // When online, max-age lets the cache serve the response fresh for
                    // cacheConfig.maxAge seconds, for example one minute when maxAge is 60.
                    if (NetworkUtils.isNetworkConnected(context)) {
                        response.newBuilder()
                            .header("Cache-Control", "public, max-age=${cacheConfig.maxAge}")
                            .removeHeader("Pragma")
                            .build()
                    } else {
                        // Offline responses are marked only-if-cached with max-stale, which
                        // accepts a stored entry up to cacheConfig.maxStale seconds past its
                        // expiry.
                        response.newBuilder()
                            .header(
                                "Cache-Control",
                                "public, only-if-cached, max-stale=${cacheConfig.maxStale}"
                            )
                            .removeHeader("Pragma")
                            .build()
                    }
                }
                // As a network interceptor it rewrites the headers of responses that really came
                // from the server before OkHttp stores them, and it does not run when the cache
                // answers directly.
                builder.addNetworkInterceptor(cacheInterceptor)
                // As an application interceptor it runs once per call, which is where the offline
                // FORCE_CACHE rewrite takes effect.
                builder.addInterceptor(cacheInterceptor)
            }
            
            // 添加自定义拦截器
            config.interceptors.forEach { interceptor ->
                builder.addInterceptor(interceptor)
            }
            
            // 添加自定义网络拦截器
            config.networkInterceptors.forEach { interceptor ->
                builder.addNetworkInterceptor(interceptor)
            }
            
            // Application interceptors run in the order added: header, then cache, then the
            // caller's own.
            builder.build()
        }
    } else {
        // 提供OkHttpClient单例
        single<OkHttpClient>(qualifier = qualifier) {
            // Same assembly as the unqualified client, but stored under the clientName qualifier
            // so it can coexist with an unqualified OkHttpClient.
            val context = androidContext()
            val cacheDir = config.cacheDir ?: File(context.cacheDir, "NetCache")
            
            // 使用 OkHttpClientFactory 创建基础 builder
            val builder = OkHttpClientFactory.createBaseBuilder(
                cacheDir = cacheDir,
                loggingEnabled = config.enableLogging,
                loggingEnabledProvider = config.loggingEnabledProvider,
                logSink = config.loggingCallback
            )
            
            // 添加 Header 拦截器（如果启用）
            config.headerConfig?.let {
                builder.addInterceptor(HeaderInterceptor(context))
            }
            
            // 添加缓存拦截器（如果配置了缓存策略）
            config.cacheConfig?.let { cacheConfig ->
                val cacheInterceptor = Interceptor { chain ->
                    var request: Request = chain.request()
                    if (!NetworkUtils.isNetworkConnected(context)) {
                        request = request.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    }
                    val response = chain.proceed(request)
                    if (NetworkUtils.isNetworkConnected(context)) {
                        response.newBuilder()
                            .header("Cache-Control", "public, max-age=${cacheConfig.maxAge}")
                            .removeHeader("Pragma")
                            .build()
                    } else {
                        response.newBuilder()
                            .header(
                                "Cache-Control",
                                "public, only-if-cached, max-stale=${cacheConfig.maxStale}"
                            )
                            .removeHeader("Pragma")
                            .build()
                    }
                }
                builder.addNetworkInterceptor(cacheInterceptor)
                builder.addInterceptor(cacheInterceptor)
            }
            
            // 添加自定义拦截器
            config.interceptors.forEach { interceptor ->
                builder.addInterceptor(interceptor)
            }
            
            // 添加自定义网络拦截器
            config.networkInterceptors.forEach { interceptor ->
                builder.addNetworkInterceptor(interceptor)
            }
            
            builder.build()
        }
    }

    /**
     * 为每个API配置创建对应的Retrofit单例
     * 每个API都可以使用自己的BaseUrl和OkHttpClient
     */
    apiConfigs.forEach { apiConfig ->
        single<Retrofit>(qualifier = named(apiConfig.retrofitName ?: "default")) {
            // 从Koin依赖注入容器中获取OkHttpClient实例
            val client: OkHttpClient = qualifier?.let {
                // With a clientName every Retrofit takes the named client; otherwise get(null)
                // resolves the unqualified one. ApiConfigs whose retrofitName is null all map to
                // the same "default" qualifier.
                get<OkHttpClient>(qualifier = it)
            } ?: get(null)

            // 使用 RetrofitFactory 创建 Retrofit
            RetrofitFactory.createBaseBuilder()
                .baseUrl(apiConfig.baseUrl)
                .client(client)
                .build()
        }
    }
}

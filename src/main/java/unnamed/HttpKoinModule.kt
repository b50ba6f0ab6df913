/*
 * Koin module that wires the app's HTTP stack. It includes a shared HTTP module with a cache
 * directory, network logging to InsightLogger gated by the device log filter, and a
 * UrlInterceptor. From that module it asks for two Retrofit instances named "common" and
 * "baseCommon", both on CommonApis.HOST. The singles below create the API interfaces from those
 * named Retrofits and layer the helpers on them. Koin builds each single the first time it is
 * requested.
 */
package unnamed

import com.syravio.temon_base.helper.util.DeviceLogCaptureFilter
import com.syravio.temon_base.model.bean.ApiConfig
import com.syravio.temon_base.model.bean.DeviceLogCategory
import com.syravio.temon_base.model.bean.HttpModuleConfig
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.http.BaseRetrofitHelper
import com.syravio.temon_base.model.http.api.BaseApis
import com.syravio.temon_base.model.http.di.createHttpModule
import com.syravio.temon_base.model.http.interceptor.UrlInterceptor
import java.io.File
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.http.api.CommonApis

/**
 * HTTP + Api: registers [CommonApis], [BaseApis], [BaseRetrofitHelper] (also bound as [BaseHttpHelper])
 * and [RetrofitHelper] on top of the shared HTTP module.
 */
val HttpKoinModule: Module = module {
    // Each retrofitName here is the qualifier that the named() lookups below depend on, so
    // renaming one side alone breaks resolution.
    includes(
        createHttpModule(
            config = HttpModuleConfig(
                cacheDir = File(CachePaths.httpCacheDir()),
                enableLogging = true,
                loggingEnabledProvider = { DeviceLogCaptureFilter.shouldPersist(DeviceLogCategory.NETWORK) },
                loggingCallback = { message -> InsightLogger.info("[NETWORK][HTTP]", message) },
                interceptors = listOf(UrlInterceptor())
            ),
            clientName = "app",
            apiConfigs = *arrayOf(
                ApiConfig(
                    apiClass = CommonApis::class.java,
                    baseUrl = CommonApis.HOST,
                    retrofitName = "common",
                    apiName = "CommonApis"
                ),
                ApiConfig(
                    apiClass = BaseApis::class.java,
                    baseUrl = CommonApis.HOST,
                    retrofitName = "baseCommon",
                    apiName = "BaseApis"
                )
            )
        )
    )

    single { get<Retrofit>(named("common")).create(CommonApis::class.java) }
    single { get<Retrofit>(named("baseCommon")).create(BaseApis::class.java) }

    // BaseApis comes from the "baseCommon" Retrofit defined above.
    single<BaseRetrofitHelper> {
        BaseRetrofitHelper(mBaseApis = get())
    }
    // Returns the BaseRetrofitHelper singleton, so both types resolve to one shared instance.
    single<BaseHttpHelper> {
        get<BaseRetrofitHelper>()
    }

    single { RetrofitHelper(get()) }
}

/*
 * Builds the Koin module for the app's HTTP stack. It includes a shared module from
 * createHttpModule, configured with a cache directory, a global UrlInterceptor and a logger that
 * sends each message both to Logger and to EventReporter. It also registers two named Retrofit
 * configurations. The singles below resolve those Retrofit instances by name to create the API
 * interfaces and expose the helpers built on them.
 */
package vi.com.temon.di

import analytics.EventReporter
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.ApiConfig
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.HttpModuleConfig
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.http.BaseRetrofitHelper
import com.syravio.temon_base.model.http.api.BaseApis
import com.syravio.temon_base.model.http.di.createHttpModule
import java.io.File
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import storage.StorageProvider
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.http.api.CommonApis
import vi.com.temon.model.http.interceptor.UrlInterceptor

val httpModule = module {
    includes(
        createHttpModule(
            HttpModuleConfig(
                cacheDir = File(StorageProvider.cacheDirPath()),
                isDebug = false,
                httpLogger = { message ->
                    Logger.i("HTTP", message)
                    EventReporter.report(EventEnum.APP_LOG, message)
                },
                addGlobalInterceptor = listOf(UrlInterceptor()),
            ),
            "app",
            ApiConfig(CommonApis::class.java, CommonApis.HOST, "common", "CommonApis"),
            // Both API sets are served from the common host
            ApiConfig(BaseApis::class.java, CommonApis.HOST, "baseCommon", "BaseApis")
        )
    )
    // The qualifier strings here and below must match the third ApiConfig argument, so renaming
    // one means renaming the other.
    single<CommonApis> {
        get<Retrofit>(named("common")).create(CommonApis::class.java)
    }
    single<BaseApis> {
        get<Retrofit>(named("baseCommon")).create(BaseApis::class.java)
    }
    single {
        BaseRetrofitHelper(get())
    }
    // Binds BaseHttpHelper to the existing BaseRetrofitHelper single, so both types resolve to one
    // shared instance.
    single<BaseHttpHelper> {
        get<BaseRetrofitHelper>()
    }
    single {
        RetrofitHelper(get())
    }
}

/*
 * Declares a Koin module that wires the app's shared singletons: the application instance,
 * preferences, the HTTP helper, the pickup task DAO and a pickup manager built from them. Each
 * interface binding resolves the concrete singleton, so PreferencesHelper and
 * PreferencesHelperImpl lookups yield one shared object.
 */
package unnamed

import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.dsl.module
import com.syravio.temon_mainboard.MainBoardController
import vi.com.temon.app.App
import vi.com.temon.model.db.MaterialPickupDatabase
import vi.com.temon.model.db.MaterialPickupTaskDao
import vi.com.temon.model.http.HttpHelper
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

val appModule = module {
    // Application实例
    single { App.crashGuard.getInstance() }

    // PreferencesHelper实现 - 明确类型参数
    single<PreferencesHelperImpl> {
        PreferencesHelperImpl(get<BasePreferencesHelper>())
    }

    // 绑定接口到实现
    single<PreferencesHelper> {
        get<PreferencesHelperImpl>()
    }

    // HTTP帮助类
    single<HttpHelper> {
        get<RetrofitHelper>()
    }

    // 取料任务DAO
    single<MaterialPickupTaskDao> {
        MaterialPickupDatabase.getInstance(get<App>()).taskDao()
    }

    // 取料任务管理器（单例）
    single<MaterialPickupManager> {
        // The manager receives the same RetrofitHelper and PreferencesHelperImpl instances that
        // back the HttpHelper and PreferencesHelper bindings.
        MaterialPickupManager(
            get<RetrofitHelper>(),
            get<PreferencesHelperImpl>(),
            get<MainBoardController>(),
            get<MaterialPickupTaskDao>()
        )
    }
}

package vi.com.temon.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import com.alibaba.android.arouter.utils.Consts
import com.alibaba.android.arouter.utils.PackageUtils
import com.syravio.temon_mainboard.di.TemonMainBoardRuntime
import com.syravio.temon_set.model.http.SettingHttpHelper
import com.syravio.temon_set.model.http.SettingRetrofitHelper
import com.syravio.temon_set.model.http.api.SettingApis
import com.syravio.temon_set.model.prefs.SetPreferencesHelper
import com.syravio.temon_set.model.prefs.SetPreferencesHelperImpl
import com.syravio.temon_set.ui.contract.CustomFuncSetPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import com.syravio.temon_base.component.voice.MscVoicePlayer
import com.syravio.temon_base.component.voice.VoicePlayer
import com.syravio.temon_base.component.voice.VoiceSdkConfig
import org.koin.dsl.module
import retrofit2.Retrofit
import unnamed.FeatureInteractor
import unnamed.HttpKoinModule
import unnamed.dataModule
import unnamed.LightSetPresenter
import unnamed.TemonBaseRuntime
import unnamed.TemonBaseRuntimeConfig
import unnamed.WxFacePayPresenter
import okhttp3.OkHttpClient
import unnamed.appModule
import unnamed.presenterModule
import vi.com.temon.model.http.api.CouponApis
import vi.com.temon.model.http.interceptor.DeviceHttpAuthInterceptor
import vi.com.temon.security.DeviceHttpAuthManager
import vi.com.temon.ui.LaunchActivity
import kotlin.system.exitProcess

/**
 * The application: starts the base runtime (Koin with the app's modules, ARouter, logging) and
 * holds the process-wide device number and crash-loop guard.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        crashGuard.install(this)
        registerRoutes()
        TemonBaseRuntime.initialize(
            this,
            TemonBaseRuntimeConfig(debug = false, buildTest = false, extraKoinModules = appModules()),
        )
        TemonMainBoardRuntime.initialize()
    }

    /**
     * Hands ARouter the route classes that its start-up scan of the dex files would find: it reads
     * them from its route-map cache when the app version is unchanged.
     */
    private fun registerRoutes() {
        val routes = listOf("Root\$\$arouterapi", "Providers\$\$arouterapi", "Root\$\$app", "Providers\$\$app")
            .map { Consts.ROUTE_ROOT_PAKCAGE + ".ARouter\$\$" + it }
        getSharedPreferences(Consts.AROUTER_SP_CACHE_KEY, MODE_PRIVATE).edit()
            .putStringSet(Consts.AROUTER_SP_KEY_MAP, routes.toSet()).commit()
        if (PackageUtils.isNewVersion(this)) PackageUtils.updateVersion(this)
    }

    /** The app's Koin modules, loaded after the base runtime's own. */
    private fun appModules(): List<Module> = listOf(
        HttpKoinModule,
        appModule,
        presenterModule,
        dataModule,
        module {
            factory { WxFacePayPresenter(get(), get()) }
            // settings (temon_set): its HTTP and prefs helpers and the presenters of its pages that
            // unnamed.dataModule (KoinModuleHolder) does not list
            single<SettingHttpHelper> { SettingRetrofitHelper(get<Retrofit>(named("common")).create(SettingApis::class.java)) }
            single<SetPreferencesHelper> { SetPreferencesHelperImpl(androidContext()) }
            factory { FeatureInteractor(get(), get(), get()) }
            factory { CustomFuncSetPresenter(get()) }
            factory { LightSetPresenter() }
            factory { unnamed.TestLiftPresenter(get()) }
            factory { unnamed.WifiSetPresenter() }
            factory { com.syravio.temon_set.presenter.NetworkTestPresenter() }
            factory { vi.com.temon.presenter.ProductPresenter(get(), get(), get(), get()) }
            // The MSC appid is not in the tree; the SDK stand-in (stubs/com/iflytek) needs none.
            single<VoicePlayer> { MscVoicePlayer(androidContext(), VoiceSdkConfig(appId = "standin"), get(), get()) }
            single { DeviceHttpAuthManager(get(), OkHttpClient()) }
            single {
                val client = get<OkHttpClient>(named("app")).newBuilder().addInterceptor(DeviceHttpAuthInterceptor(get())).build()
                get<Retrofit>(named("common")).newBuilder().client(client).build().create(CouponApis::class.java)
            }
        },
    )

    companion object {
        private lateinit var app: App

        /** Device number resolved by the launch screen; empty until then. */
        @JvmStatic
        var imei: String = ""

        @get:JvmName("instanceOf")
        @JvmStatic
        val instance: App
            get() = app

        @JvmStatic
        fun instance(): App = app

        @JvmStatic
        fun getInstance(): App = app

        @JvmStatic
        val context: Context
            get() = app.applicationContext

        @JvmField
        val crashGuard = CrashGuard()
    }

    /**
     * Counts crashes: when [CRASH_LIMIT] happen within [WINDOW_MS] of each other the app is in a
     * crash loop, and the receivers stop relaunching it until the state is cleared.
     */
    class CrashGuard {
        fun install(app: App) {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                recordCrash(app)
                previous?.uncaughtException(thread, error)
            }
        }

        fun getInstance(): App = app

        fun isCrashLoop(context: Context): Boolean = prefs(context).getInt(KEY_COUNT, 0) >= CRASH_LIMIT

        fun clearCrashState(context: Context) {
            prefs(context).edit().clear().commit()
        }

        /** Starts the launch screen in a new task and ends this process. */
        fun restartApp(reason: String) {
            val context = app.applicationContext
            prefs(context).edit().putString(KEY_RESTART_REASON, reason).commit()
            context.startActivity(
                Intent(context, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            Process.killProcess(Process.myPid())
            exitProcess(0)
        }

        private fun recordCrash(context: Context) {
            val prefs = prefs(context)
            val now = SystemClock.elapsedRealtime()
            val last = prefs.getLong(KEY_LAST, Long.MIN_VALUE)
            val count = if (last != Long.MIN_VALUE && now - last in 0..WINDOW_MS) prefs.getInt(KEY_COUNT, 0) + 1 else 1
            prefs.edit().putInt(KEY_COUNT, count).putLong(KEY_LAST, now).commit()
        }

        private fun prefs(context: Context) = context.getSharedPreferences("crash_guard", Context.MODE_PRIVATE)

        private companion object {
            const val CRASH_LIMIT = 3
            const val WINDOW_MS = 60_000L
            const val KEY_COUNT = "count"
            const val KEY_LAST = "last"
            const val KEY_RESTART_REASON = "restart_reason"
        }
    }
}

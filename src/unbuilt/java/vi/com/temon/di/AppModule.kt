/*
 * Koin module that registers the App instance and the preference and HTTP singletons under their
 * interface types.
 */
package vi.com.temon.di

import com.syravio.temon_base.model.prefs.BasePreferencesHelper

import org.koin.dsl.module

import vi.com.temon.app.App
import vi.com.temon.model.http.HttpHelper
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

val appModule = module {

    single { App.instance() }
    single { PreferencesHelperImpl(get<BasePreferencesHelper>()) }

    // Resolves to the same PreferencesHelperImpl singleton, so lookups by the interface and by the
    // class share one instance.
    single<PreferencesHelper> {
        get<PreferencesHelperImpl>()
    }
    single<HttpHelper> { get<RetrofitHelper>() }

}

/*
 * Registers the five presenters with Koin, which builds a new instance each time one is requested.
 */
package vi.com.temon.di

import org.koin.dsl.module
import vi.com.temon.presenter.ADPresenter
import vi.com.temon.presenter.LaunchPresenter
import vi.com.temon.presenter.MainPresenter
import vi.com.temon.presenter.ProductPresenter
import vi.com.temon.presenter.TipPresenter

val presenterModule = module {
    // Each get() fills one constructor argument by its parameter type, so every such type must be
    // declared in a loaded module or creating the presenter fails.
    factory { MainPresenter(get(), get(), get(), get()) }
    factory { LaunchPresenter(get(), get(), get()) }
    factory { ProductPresenter(get(), get(), get(), get()) }
    factory { ADPresenter(get(), get(), get()) }
    factory { TipPresenter(get(), get(), get()) }
}

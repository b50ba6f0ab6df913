/*
 * Declares Koin presenter factories; each request builds a new presenter and resolves its
 * constructor arguments by type.
 */
package unnamed

import org.koin.dsl.module
import vi.com.temon.presenter.LaunchPresenter
import vi.com.temon.presenter.TipPresenter

val presenterModule = module {

    factory { QrPayPresenter(get(), get(), get()) }

    factory { MaterialPickupPresenter(get()) }

    // Each get() needs a matching Koin definition, or creating this presenter fails at runtime.
    factory { MainPresenter(get(), get(), get(), get(), get()) }

    factory { LaunchPresenter(get(), get(), get()) }

    factory { ProductPresenter(get(), get(), get()) }

    factory { AdsPresenter(get(), get(), get()) }

    factory { TipPresenter(get(), get(), get()) }

}

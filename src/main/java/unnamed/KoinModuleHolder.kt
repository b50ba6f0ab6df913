/*
 * Declares a Koin module that registers a repository and five presenters as factories, so each
 * injection builds a new instance, with every constructor argument resolved by type from the Koin
 * graph.
 */
package unnamed

import org.koin.dsl.module

val dataModule = module {
    factory { SettingsRepository(get(), get(), get(), get()) }
    factory {
        DeviceSettingPresenter(
            get(),
            get(),
            get(),
            get()
        )
    }
    factory {
        TimeCountdownPresenter(
            get(),
            get(),
            get()
        )
    }

    factory {
        EventTimerPresenter(
            get(),
            get(),
            get()
        )
    }
    factory {
        CountdownConfigPresenter(
            get(),
            get(),
            get()
        )
    }
    factory { LogRecordPresenter(get(), get(), get()) }

}

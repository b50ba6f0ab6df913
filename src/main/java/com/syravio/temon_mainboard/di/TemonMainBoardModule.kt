/*
 * Registers Koin singletons for the main board: a serial transport and an encrypted config store,
 * each built from the Android context, and one controller that shares both.
 */
package com.syravio.temon_mainboard.di

import com.syravio.temon_base.helper.serial.CompositeSerialTransport
import com.syravio.temon_base.helper.serial.EncryptedMainBoardConfigStore
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.SerialTransport
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val temonMainboardModule = module {
    single<SerialTransport> {
        CompositeSerialTransport(
            context = androidContext()
        )
    }
    single<MainBoardConfigStore> {
        EncryptedMainBoardConfigStore(androidContext())
    }
    // Bound by its concrete type, with both dependencies looked up through the interface bindings
    // above.
    single {
        MainBoardController(
            transport = get<SerialTransport>(),
            configStore = get<MainBoardConfigStore>(),
        )
    }
}

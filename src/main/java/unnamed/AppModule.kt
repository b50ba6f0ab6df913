/*
 * Registers the preferences and database helpers as Koin singletons and includes the main-board
 * module's definitions. Each helper is bound once by its concrete type, then exposed under its
 * interface by resolving that binding.
 */
package unnamed

import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.db.RoomHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import com.syravio.temon_mainboard.di.temonMainboardModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

object AppModule {
    val module: Module = module {
        single { BasePreferencesHelperImpl(androidContext()) }
        // Resolving the concrete binding gives the interface and the concrete type one shared
        // instance, so the concrete registration must stay.
        single<BasePreferencesHelper> { get<BasePreferencesHelperImpl>() }
        single { RoomHelper(androidContext()) }
        single<DBHelper> { get<RoomHelper>() }

        // Main-board driver stack: serial transport, config store and controller.
        includes(temonMainboardModule)
    }
}

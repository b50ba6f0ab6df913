package unnamed

import com.syravio.temon_base.helper.serial.EasySerialTransport
import com.syravio.temon_base.helper.serial.EncryptedMainBoardConfigStore
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.db.RoomHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

object AppModule {
    val module: Module = module {
        single { BasePreferencesHelperImpl(androidContext()) }
        // Both bindings share the one BasePreferencesHelperImpl instance rather than creating a
        // second.
        single<BasePreferencesHelper> { get<BasePreferencesHelperImpl>() }
        single { RoomHelper(androidContext()) }
        single<DBHelper> { get<RoomHelper>() }

        // Main-board driver stack: serial transport, config store and controller.
        single<SerialPortApi> { EasySerialTransport() }
        single<ConfigSource> { EncryptedMainBoardConfigStore(androidContext()) }
        // Both get() calls resolve by the expected parameter types, here the SerialPortApi and
        // ConfigSource singletons registered above.
        single { MainBoardController(get(), get()) }
    }
}

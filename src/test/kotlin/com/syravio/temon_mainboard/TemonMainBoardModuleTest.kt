package com.syravio.temon_mainboard

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.helper.serial.EncryptedMainBoardConfigStore
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.di.temonMainboardModule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.StoragePaths

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TemonMainBoardModuleTest {
    @After
    fun tearDown() {
        runCatching { GlobalContext.get().get<MainBoardController>().release() }
        stopKoin()
    }

    /** The module binds one controller; the installation it keeps is stored encrypted and read back. */
    @Test
    fun moduleBindsControllerAndStoresInstallationEncrypted() = runBlocking {
        val koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext<Application>())
            modules(temonMainboardModule)
        }.koin
        assertSame(koin.get<MainBoardController>(), koin.get<MainBoardController>())
        assertEquals(MainBoardState.Unconfigured, koin.get<MainBoardController>().state.value)
        val store = koin.get<MainBoardConfigStore>()
        val installation = MainBoardInstallation("step_motor", BoardConnection(ConnectionMode.MANUAL, "/dev/ttyS3", 9600))
        store.replace(installation)
        val file = File(StoragePaths.sysDir, EncryptedMainBoardConfigStore.FILE_NAME)
        assertFalse(file.readText().contains("step_motor"))
        assertEquals(installation, store.load())
        store.clear()
        assertNull(store.load())
    }
}

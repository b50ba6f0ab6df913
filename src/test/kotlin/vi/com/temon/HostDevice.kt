package vi.com.temon

import org.koin.core.context.stopKoin
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowEnvironment
import unnamed.TemonBaseRuntime
import java.nio.file.Files

/**
 * The host's part before each app start, registered for every Robolectric test through
 * META-INF/services:
 * - a device has a shared external storage volume (Robolectric starts each test with none);
 * - each test starts the app as a new process would: Robolectric keeps one class loader for many
 *   tests, so what the last app's process held (its Koin graph, the runtime's started flag) is let
 *   go first, as the end of that process would.
 */
class HostDevice : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString())
        runCatching { TemonBaseRuntime.release() }
        runCatching { stopKoin() }
        for (name in listOf("initialized", "releasing")) {
            TemonBaseRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
    }
}

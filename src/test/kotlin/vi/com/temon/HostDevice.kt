package vi.com.temon

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowEnvironment
import java.nio.file.Files

/**
 * The host's part a device plays before any app starts: it has a shared external storage volume
 * (Robolectric starts each test with none). Registered for every Robolectric test through
 * META-INF/services.
 */
class HostDevice : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString())
    }
}

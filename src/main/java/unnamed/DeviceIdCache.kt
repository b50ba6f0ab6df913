package unnamed

import java.io.File

/**
 * The device number kept in shared storage (`sys/device_id`), so that it outlives a reinstall or a
 * cleared app data and the launch self-check need not query the device again.
 */
object DeviceIdCache {

    private val file: File
        get() = File(StoragePaths.sysDir, "device_id")

    /** The cached id, or "" when none is stored or it cannot be read. */
    fun cachedId(): String = runCatching { file.readText().trim() }.getOrDefault("")

    fun save(id: String) {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(id)
        }
    }
}

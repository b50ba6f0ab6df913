package unnamed

import java.io.File

/**
 * Cache locations. On Android java.io.tmpdir is the app's own cache directory.
 */
object CachePaths {
    /** Directory of the OkHttp response cache. */
    fun httpCacheDir(): String = File(System.getProperty("java.io.tmpdir") ?: ".", "NetCache").path
}

package unnamed

import android.content.Context
import java.io.File

/** Empties the app's cache folder (e.g. before a remote restart). */
object CacheCleaner {
    /** The app's cache folder: on Android java.io.tmpdir is the app's own cache directory. */
    fun getCacheFolder(): String = System.getProperty("java.io.tmpdir") ?: "."

    /**
     * Deletes everything inside [folder] and inside the context's cache directory; the folders
     * themselves stay. Returns the number of files deleted.
     */
    fun clearDefault(context: Context, folder: String): Int {
        val roots = linkedSetOf(File(folder).absoluteFile, context.cacheDir.absoluteFile)
        var deleted = 0
        roots.forEach { root ->
            root.listFiles()?.forEach { child ->
                child.walkBottomUp().forEach { file ->
                    val isFile = file.isFile
                    if (file.delete() && isFile) deleted++
                }
            }
        }
        return deleted
    }
}

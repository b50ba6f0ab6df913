/*
 * Builds external-storage paths, each recomputed from rootDir on every access rather than cached,
 * and creates the fixed set of subdirectories. The crash, log, sys, ad, adLocal and pic paths end
 * with a separator, while versionDir and dataDir() do not. VERSION_DIR is a fixed relative string
 * that does not follow the actual storage root.
 */
package unnamed

import android.os.Environment
import java.io.File

/**
 * 外部存储目录规范。
 *
 * 默认根目录 `<external>/Orchard`。
 */
object StoragePaths {

    /** 外部存储下的根目录。 */
    val rootDir: String
        get() = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Orchard"

    val crashDir: String
        get() = rootDir + File.separator + "crash/"

    val logDir: String
        get() = rootDir + File.separator + "log/"

    val sysDir: String
        get() = rootDir + File.separator + "sys/"

    val adDir: String
        get() = rootDir + File.separator + "ad/"

    val adLocalDir: String
        get() = rootDir + File.separator + "adLocal/"

    val picDir: String
        get() = rootDir + File.separator + "pic/"

    @JvmField
    val VERSION_DIR: String = "/Orchard/version/"

    val versionDir: String
        get() = rootDir + File.separator + "version"

    /** Directory for the app's own data files. */
    fun dataDir(): String = rootDir + File.separator + "data"

    /** Directory that downloaded packages go to (the version directory). */
    fun downloadDir(): String = versionDir

    /**
     * 创建必需目录。返回 true 全部就绪，false 至少一项失败。
     */
    fun createDirectories(root: File = File(rootDir)): Boolean {
        val dirs = listOf(
            File(root, "crash"),
            File(root, "log"),
            File(root, "sys"),
            File(root, "ad"),
            File(root, "adLocal"),
            File(root, "voice"),
            File(root, "pic"),
            File(root, "version"),
        )
        // all stops at the first directory that is neither present nor creatable, so later ones
        // are not attempted; an existing directory counts as ready.
        return dirs.all { it.isDirectory || it.mkdirs() }
    }
}

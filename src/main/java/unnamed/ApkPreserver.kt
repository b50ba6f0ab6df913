package unnamed

import java.io.File

/**
 * Keeps an upgrade package that failed validation for later inspection: it is moved out of the
 * download directory into `<versionDir>/rejected/` under a time-stamped name.
 */
object ApkPreserver {

    fun preserve(apk: File): File {
        val dir = File(StoragePaths.versionDir, "rejected")
        if (!dir.isDirectory && !dir.mkdirs()) throw java.io.IOException("创建目录失败: ${dir.absolutePath}")
        val target = File(dir, "${apk.nameWithoutExtension}_${System.currentTimeMillis()}.apk")
        if (!apk.renameTo(target)) {
            apk.copyTo(target, overwrite = true)
            apk.delete()
        }
        return target
    }
}

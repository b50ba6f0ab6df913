/*
 * Immutable value holding an APK's file name, version and package.
 */
package vi.com.temon.model.bean

data class ApkInfo(
        val fileName: String,
        val versionName: String?,
        val versionCode: Long,
        val packageName: String
)

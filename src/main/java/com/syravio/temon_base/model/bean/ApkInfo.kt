/*
 * Immutable description of an APK file: its absolute path, an optional version name, a Long
 * version code and a required package name.
 */
package com.syravio.temon_base.model.bean

data class ApkInfo (
    val absolutePath: String,
    val versionName: String?,
    val versionCode:Long,
    val packageName:String //应用包名可以看成应用的唯一标识
) {
    override fun toString(): String {
        return "ApkInfo(absolutePath='$absolutePath', versionName=$versionName, versionCode=$versionCode, packageName='$packageName')"
    }

}

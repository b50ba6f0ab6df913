/*
 * Plain serializable holder for an installed app's name, package, version and system flag, plus
 * install and download times, all kept as strings.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class AppInfo : Serializable{
    var appName: String?=null
    var packageName: String?=null
    var versionName: String?=null
    var versionCode: Int = 0
    var isSystem: Boolean? = null
    /** 安装apk的名字  */
    var apklistName: String? = null
    /** 下载的时间  */
    var downTime: String? = null
    /** 首次安装时间  */
    var firstInstallTime: String? = null
    /** 最后更新时间  */
    var lastUpdateTime: String? = null
}

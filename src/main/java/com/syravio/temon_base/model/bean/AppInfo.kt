/*
 * Mutable, serializable record of one app's names, package, version and time fields, all starting
 * as null or 0.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class AppInfo : Serializable {
    var appName: String? = null
    var apklistName: String? = null
    var packageName: String? = null
    var versionName: String? = null
    var versionCode = 0
    /**
     * A nullable Boolean, so an unset value stays distinct from false.
     */
    var isSystem: Boolean? = null
    /**
     * The time fields here and below are kept as plain strings, not parsed values.
     */
    var lastUpdateTime: String? = null
    var firstInstallTime: String? = null
    var downTime: String? = null
}

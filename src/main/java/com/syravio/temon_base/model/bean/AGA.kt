package com.syravio.temon_base.model.bean

class AGA {

    var vsNo = 0

    var vsName: String? = null

    var vsDesc: String? = null

    var url: String? = null

    // True when the version name contains the app name, ignoring case
    fun legalUpdate(appName: String): Boolean {
        // A null vsName gives false. For example, "Demo-2.0" matches appName "demo".
        return vsName?.lowercase()?.contains(appName.lowercase()) ?: false
    }

}

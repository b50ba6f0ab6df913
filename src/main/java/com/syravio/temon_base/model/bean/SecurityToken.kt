/*
 * Serializable holder of temporary access credentials with region, bucket and prefix; all are
 * read-only and start null.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class SecurityToken : Serializable {
    val accessKeySecret: String? = null
    val accessKeyId: String? = null
    val securityToken: String? = null
    val region: String? = null
    val bucket: String? = null
    val prefix: String? = null
}

/*
 * Serializable data class carrying an ad's path, name, type, position and duration, each with a
 * default so it can be built with no arguments.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

data class ADBean(
    var path: String? = null,
    var name: String? = null,
    var type: Int = 0,
    var position: Int = 0,
    var duration: Int = 0,

) : Serializable {
    /**
     * Prints under the ADInfo label and leaves out position and duration.
     */
    override fun toString(): String {
        return "ADInfo(path=$path, name=$name, type=$type)"
    }
}

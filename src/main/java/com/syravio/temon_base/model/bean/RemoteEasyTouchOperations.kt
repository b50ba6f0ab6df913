/*
 * Holds flags for restore operations; hasAnyOperation treats null as false, so only an explicit
 * true counts.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class RemoteEasyTouchOperations : Serializable {
    var restorePrice: Boolean? = null
    var restoreInventory: Boolean? = null

    fun hasAnyOperation(): Boolean {
        return restorePrice == true || restoreInventory == true
    }
}

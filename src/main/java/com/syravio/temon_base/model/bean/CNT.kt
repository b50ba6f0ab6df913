/*
 * Carries a check result, and center() is true only when checkStatus equals 1.
 */
package com.syravio.temon_base.model.bean

class CNT {
    var msg: String? = null

    var checkStatus = 0

    var opName: String? = null

    fun center(): Boolean {
        return checkStatus == 1
    }
}

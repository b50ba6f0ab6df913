/*
 * addRecord takes its four arguments and returns without doing anything.
 */
package com.syravio.temon_base.helper.util

object RecordUtil {

    fun addRecord(springType: String, state: Int, productNo: Int, lastData: String) {
    }

}

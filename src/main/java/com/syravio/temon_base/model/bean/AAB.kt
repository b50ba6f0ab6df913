/*
 * Holds optional ali, wx and mixed QR strings and an order number, all null until set.
 */
package com.syravio.temon_base.model.bean

class AAB {

    var aliQR: String? = null

    var wxQR: String? = null

    var mixQR: String? = null

    var orderNo: String? = null

    override fun toString(): String {
        return "AAB(aliQR=$aliQR, wxQR=$wxQR, mixQR=$mixQR, orderNo=$orderNo)"
    }
}

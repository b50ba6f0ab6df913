/*
 * Serializable holder for just an order number.
 */
package com.syravio.temon_base.model.bean

class RAE {
    var orderNo: String? = null
}

/*
 * Mutable holder describing a restocking upload; every numeric field defaults to zero.
 */
package com.syravio.temon_base.model.bean

class UploadRestocking {
    var productName: String? = null
    var type: Int                   = 0
    var ch                          = 0
    var num                         = 0
    var margin                      = 0
}

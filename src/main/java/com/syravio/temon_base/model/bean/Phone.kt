/*
 * Holds one phone entry with its number, integer type, label and _id, which toString prints.
 */
package com.syravio.temon_base.model.bean

class Phone {
    var phone: String? = null
    var type = 0
    var label: String? = null
    var _id: String? = null
    override fun toString(): String {
        return "Phone(phone=$phone, type=$type, label=$label, _id=$_id)"
    }
}

/*
 * Editable stock record for one channel, with capacity, reserved margin and current count. Its
 * tier always uses the default numbering of 100 channels per cabinet from 1, and getTierKey gives
 * 0 for a channel of 0 or below.
 */
package com.syravio.temon_base.model.bean

class ProductEdit {
    var ch = 0
    var name: String? = null
    var pic: String? = null
    var price: Long = 0
    var capacity = 0 //限制容量
    var margin = 0   //保留容量
    var currentCount = 0 //现有数量
    var status = 0

    fun productTier(): ProductTier? = productTierForChannel(ch)

    fun getTierKey(): Int = productTier()?.key ?: 0
}

/*
 * Holds per-channel prices and inventories; sanitized drops entries with blank channels and values
 * outside 0..65535 for prices or 0..255 for inventories.
 */
package com.syravio.temon_mainboard.boards.aucma

data class AucmaEnvironment(
    val prices: List<ChannelValue> = emptyList(),
    val inventories: List<ChannelValue> = emptyList(),
) {
    fun sanitized(): AucmaEnvironment = copy(
        prices = prices.filter { it.channel.isNotBlank() && it.value in 0..UShort.MAX_VALUE.toInt() },
        inventories = inventories.filter { it.channel.isNotBlank() && it.value in 0..255 },
    )

}

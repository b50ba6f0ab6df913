/*
 * Carries the channel number for a single vend request.
 */
package com.syravio.temon_mainboard.boards.xj_smart

data class XjSmartVendOperation(
    val channel: Int
)

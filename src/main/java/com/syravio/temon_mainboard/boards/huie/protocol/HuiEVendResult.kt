/*
 * Pairs a parsed channel status with the order code its vend result carried.
 */
package com.syravio.temon_mainboard.boards.huie.protocol

import com.syravio.temon_mainboard.model.ComDataBean

data class HuiEVendResult(
    val status: ComDataBean.DataStatus,
    val orderCode: String
)

/*
 * Describes a single vend operation by channel, address and motor address.
 */
package com.syravio.temon_mainboard.boards.m2301_wz_dcm1p

data class M2301WzVendOperation(
    val channel: Int,
    val address: Int,
    val dcmMotorAddress: Int,
    val legacyM2301Only: Boolean
)
